/*
 * This stub renders no page content. It only paints a white view with the current page number
 * centred on it, and it counts pages by scanning the file text for page objects. The library
 * instead renders each page with Pdfium.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.link.LinkHandler;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the PDF viewer library's PDFView (android-pdf-viewer is not served): a plain view
 * that renders no page content. Once the view has its size, as with the library, it opens the
 * document off the main thread and counts its pages
 * from the page objects of the file (it decrypts nothing, so the password plays no part), shows
 * the current page number, and reports every page change: on load (the default page), on jumpTo,
 * and on a fling to the next or previous page when swiping is on. A single tap goes to the tap
 * listener.
 */
public class PDFView extends View {

    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern PAGE_TREE_COUNT = Pattern.compile("/Count\\s+(\\d+)");

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestureDetector;
    private Configurator mConfigurator;
    // As the library does, a document is opened once the view has its size.
    private boolean mHasSize;
    private Configurator mWaitingConfigurator;
    private boolean mLoaded;
    private int mPageCount;
    private int mCurrentPage;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return mConfigurator != null && mConfigurator.mOnTapListener != null && mConfigurator.mOnTapListener.onTap(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mConfigurator == null || !mConfigurator.mEnableSwipe) {
                    return false;
                }
                float velocity = mConfigurator.mSwipeHorizontal ? velocityX : velocityY;
                jumpTo(mCurrentPage + (velocity < 0 ? 1 : -1));
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(() -> FileUtils.readFileToByteArray(file));
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(() -> bytes);
    }

    public int getPageCount() {
        return mPageCount;
    }

    /**
     * The current page, 0-based.
     */
    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void jumpTo(int page) {
        jumpTo(page, false);
    }

    /**
     * A page out of range is taken as the first or the last page.
     */
    public void jumpTo(int page, boolean withAnimation) {
        if (!mLoaded || mPageCount == 0) {
            return;
        }
        mCurrentPage = Math.max(0, Math.min(page, mPageCount - 1));
        invalidate();
        if (mConfigurator.mOnPageChangeListener != null) {
            mConfigurator.mOnPageChangeListener.onPageChanged(mCurrentPage, mPageCount);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHasSize = true;
        if (mWaitingConfigurator != null) {
            load(mWaitingConfigurator);
            mWaitingConfigurator = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (mPageCount > 0) {
            canvas.drawText((mCurrentPage + 1) + " / " + mPageCount, getWidth() / 2f, getHeight() / 2f, mPaint);
        }
    }

    private void load(Configurator configurator) {
        mConfigurator = configurator;
        mLoaded = false;
        mPageCount = 0;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            int pageCount;
            try {
                pageCount = countPages(new String(configurator.mSource.read(), StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                e.printStackTrace();
                pageCount = 0;
            }
            final int count = pageCount;
            mMainHandler.post(() -> {
                if (mConfigurator != configurator) {
                    return;
                }
                mPageCount = count;
                mLoaded = true;
                jumpTo(configurator.mDefaultPage);
            });
        });
    }

    // Counts the page objects; where they are hidden in compressed object streams, takes the
    // largest page tree count that is in plain text.
    private static int countPages(String document) {
        int pages = 0;
        Matcher pageObject = PAGE_OBJECT.matcher(document);
        while (pageObject.find()) {
            pages++;
        }
        if (pages == 0) {
            Matcher count = PAGE_TREE_COUNT.matcher(document);
            while (count.find()) {
                pages = Math.max(pages, Integer.parseInt(count.group(1)));
            }
        }
        return pages;
    }

    private interface DocumentSource {
        byte[] read() throws IOException;
    }

    /**
     * The options of one document, set in a chain and applied by load(). The stand-in renders
     * nothing, so the rendering options are taken and have no effect.
     */
    public class Configurator {

        private final DocumentSource mSource;
        private boolean mEnableSwipe = true;
        private boolean mSwipeHorizontal;
        private int mDefaultPage;
        private OnPageChangeListener mOnPageChangeListener;
        private OnTapListener mOnTapListener;

        private Configurator(DocumentSource source) {
            mSource = source;
        }

        /**
         * The password is ignored, so an encrypted file is never decrypted. The library passes it
         * to Pdfium to open the document.
         */
        public Configurator password(String password) {
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            mEnableSwipe = enableSwipe;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            mSwipeHorizontal = swipeHorizontal;
            return this;
        }

        /**
         * This and the next few options are dropped here, while in the library they change zoom,
         * snapping, spacing, flinging and annotation drawing.
         */
        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator pageSnap(boolean pageSnap) {
            return this;
        }

        public Configurator autoSpacing(boolean autoSpacing) {
            return this;
        }

        public Configurator pageFling(boolean pageFling) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        /**
         * The 0-based page shown first.
         */
        public Configurator defaultPage(int defaultPage) {
            mDefaultPage = defaultPage;
            return this;
        }

        /**
         * The handler is never called here; the library sends taps on links to it.
         */
        public Configurator linkHandler(LinkHandler linkHandler) {
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            mOnPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator onTap(OnTapListener onTapListener) {
            mOnTapListener = onTapListener;
            return this;
        }

        public void load() {
            if (!mHasSize) {
                mWaitingConfigurator = this;
                return;
            }
            PDFView.this.load(this);
        }
    }
}
