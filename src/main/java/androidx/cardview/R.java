package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    /**
     * Background color for CardView.
     */
    public static final int cardBackgroundColor = 0x7f040088;
    /**
     * Corner radius for CardView.
     */
    public static final int cardCornerRadius = 0x7f040089;
    /**
     * Elevation for CardView.
     */
    public static final int cardElevation = 0x7f04008a;
    /**
     * Maximum Elevation to which CardView should grow.
     */
    public static final int cardMaxElevation = 0x7f04008c;
    /**
     * Whether CardView should add inner padding to avoid clipping between card corners and child
     * views.
     */
    public static final int cardPreventCornerOverlap = 0x7f04008d;
    /**
     * Whether CardView should add compat padding.
     */
    public static final int cardUseCompatPadding = 0x7f04008e;
    /**
     * Inner padding between the edges of the Card and children of the CardView.
     */
    public static final int contentPadding = 0x7f04010f;
    /**
     * Bottom inner padding between the edges of the Card and children of the CardView.
     */
    public static final int contentPaddingBottom = 0x7f040110;
    /**
     * Left inner padding between the edges of the Card and children of the CardView.
     */
    public static final int contentPaddingLeft = 0x7f040112;
    /**
     * Right inner padding between the edges of the Card and children of the CardView.
     */
    public static final int contentPaddingRight = 0x7f040113;
    /**
     * Top inner padding between the edges of the Card and children of the CardView.
     */
    public static final int contentPaddingTop = 0x7f040115;
    /**
     * An attribute reference used to style CardView.
     */
    public static final int cardViewStyle = 0x7f04008f;

    private attr() {}
  }

  public static final class color {
    public static final int cardview_dark_background = 0x7f060034;
    public static final int cardview_light_background = 0x7f060035;
    public static final int cardview_shadow_end_color = 0x7f060036;
    public static final int cardview_shadow_start_color = 0x7f060037;

    private color() {}
  }

  public static final class dimen {
    public static final int cardview_compat_inset_shadow = 0x7f070062;
    public static final int cardview_default_elevation = 0x7f070063;
    public static final int cardview_default_radius = 0x7f070064;

    private dimen() {}
  }

  public static final class style {
    public static final int Base_CardView = 0x7f110011;
    public static final int CardView = 0x7f1100ea;
    public static final int CardView_Dark = 0x7f1100eb;
    @SuppressWarnings("checkstyle:staticfinalname")
    public static final int CardView_Light = 0x7f1100ec;

    private style() {}
  }

  /**
   * Attributes that can be used with a CardView.
   */
  public static final class styleable {
    @SuppressWarnings("checkstyle:constantname")
    public static final int CardView_android_minWidth = 0;
    @SuppressWarnings("checkstyle:constantname")
    public static final int CardView_android_minHeight = 1;
    @SuppressWarnings("checkstyle:constantname")
    public static final int CardView_cardBackgroundColor = 2;
    @SuppressWarnings("checkstyle:constantname")
    public static final int CardView_cardCornerRadius = 3;
    @SuppressWarnings("checkstyle:constantname")
    public static final int CardView_cardElevation = 4;
    @SuppressWarnings("checkstyle:constantname")
    public static final int CardView_cardMaxElevation = 5;
    @SuppressWarnings("checkstyle:constantname")
    public static final int CardView_cardPreventCornerOverlap = 6;
    @SuppressWarnings("checkstyle:constantname")
    public static final int CardView_cardUseCompatPadding = 7;
    @SuppressWarnings("checkstyle:constantname")
    public static final int CardView_contentPadding = 8;
    @SuppressWarnings("checkstyle:constantname")
    public static final int CardView_contentPaddingBottom = 9;
    @SuppressWarnings("checkstyle:constantname")
    public static final int CardView_contentPaddingLeft = 10;
    @SuppressWarnings("checkstyle:constantname")
    public static final int CardView_contentPaddingRight = 11;
    @SuppressWarnings("checkstyle:constantname")
    public static final int CardView_contentPaddingTop = 12;
    /**
     * Attributes that can be used with a CardView.
     *
     * @see #CardView_android_minWidth
     * @see #CardView_android_minHeight
     * @see #CardView_cardBackgroundColor
     * @see #CardView_cardCornerRadius
     * @see #CardView_cardElevation
     * @see #CardView_cardMaxElevation
     * @see #CardView_cardPreventCornerOverlap
     * @see #CardView_cardUseCompatPadding
     * @see #CardView_contentPadding
     * @see #CardView_contentPaddingBottom
     * @see #CardView_contentPaddingLeft
     * @see #CardView_contentPaddingRight
     * @see #CardView_contentPaddingTop
     */
    public static final int[] CardView = {
      0x0101013f, 0x01010140, 0x7f040088, 0x7f040089, 0x7f04008a, 0x7f04008c, 0x7f04008d, 0x7f04008e,
      0x7f04010f, 0x7f040110, 0x7f040112, 0x7f040113, 0x7f040115
    };

    private styleable() {}
  }
}
