/*
 * A mutable bean: every field has a setter, and most have a getter, that only store or return the
 * value, with no parsing, checks or defaults. Money, rating and question counts stay strings
 * exactly as received, so code that compares or computes with them must parse them first, while
 * counts sent as numbers are ints. Booleans and ints start at false and 0, and strings and lists
 * at null, until a setter runs.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One store or library item: a course, eBook, package, assessment or video, as parsed from the
 * product JSON of the server. Screens hand it on in intents, so it is serializable.
 */
public class BookEntity implements Serializable {

    /**
     * A fixed id lets a BookEntity written into an intent on one screen read back on another.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The item's own id; webUrlId below is a separate id.
     */
    private String bookId;
    /**
     * Id of the item in store web URLs; the detail screens are opened with it.
     */
    private String webUrlId;
    private String title;
    private String author;
    private String publisher;
    private String subject;
    private String description;
    private String thumbnailUrl;
    /**
     * bookType, courseType and productType are separate strings kept as sent; nothing here checks
     * that they agree.
     */
    private String bookType;
    private String courseType;
    private String productType;
    private String videoUrl;
    /**
     * Money values are strings as the server sends them; "0" as price or mrp marks a free item.
     */
    private String price;
    private String mrp;
    /**
     * Discount percentage as a number string, e.g. "12.5".
     */
    private String discount;
    /**
     * Set only when the org shows prices without tax; null otherwise.
     */
    private String priceWithoutTax;
    /**
     * setupFee is text like price; this class never adds it to price.
     */
    private String setupFee;
    /**
     * freeTrial and trialDays are stored separately; nothing here ties a day count to the flag.
     */
    private boolean freeTrial;
    private int trialDays;
    /**
     * validityType is kept as received; showValidity is a separate flag with its own setter.
     */
    private String validityType;
    private boolean showValidity;
    /**
     * expired is a stored flag, not computed from any date in this class.
     */
    private boolean expired;
    /**
     * The productVariant flag and the productVariants list are set independently, so the list may
     * be null even while the flag is true.
     */
    private boolean productVariant;
    private ArrayList<ProductVariant> productVariants;
    private boolean allowSubscription;
    private boolean singleClickCheckout;
    /**
     * Average rating as a number string, parsed with Float.parseFloat.
     */
    private String rating;
    /**
     * Count of ratings as an int, separate from the rating string; 0 until set.
     */
    private int totalRatings;
    private boolean allowReview;
    /**
     * userCount and the counts after it are ints defaulting to 0, so an unset count reads the same
     * as a real zero.
     */
    private int userCount;
    private int discussionCount;
    private int liveClassCount;
    private int liveTestCount;
    /**
     * Question count of an assessment as a string; empty or null for other items.
     */
    private String totalQuestionCount;
    private int courseCountInPackage;
    /**
     * hidePackageRibbon is a display flag stored as sent.
     */
    private boolean hidePackageRibbon;
    private boolean sample;
    /**
     * JSON array text of the course sections open as a sample.
     */
    private String sampleSectionJsonArray;
    /**
     * JSON array text of the course table of contents items.
     */
    private String courseTocItemsJsonArray;
    /**
     * allowOffLine, availableForMarket and availableOnAndroid are independent flags, all false
     * until set.
     */
    private boolean allowOffLine;
    private boolean availableForMarket;
    private boolean availableOnAndroid;
    /**
     * Download state of a library course: "download", "downloading" or "remove".
     */
    private String donloadStatus;
    /**
     * The item's product JSON as received, sent on with cart and checkout requests.
     */
    private String bookJsonObject;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getWebUrlId() {
        return webUrlId;
    }

    public void setWebUrlId(String webUrlId) {
        this.webUrlId = webUrlId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public String getCourseType() {
        return courseType;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Kept as text, so "0.00" and "0" are different strings; an equals check against "0" catches
     * only the exact text.
     */
    public void setPrice(String price) {
        this.price = price;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    /**
     * Returned unparsed; Float.parseFloat("12.5") gives 12.5f, while an empty or null value throws
     * when parsed.
     */
    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    /**
     * Check for null before parsing; null here is an expected value, not an error.
     */
    public String getPriceWithoutTax() {
        return priceWithoutTax;
    }

    public void setPriceWithoutTax(String priceWithoutTax) {
        this.priceWithoutTax = priceWithoutTax;
    }

    public String getSetupFee() {
        return setupFee;
    }

    public void setSetupFee(String setupFee) {
        this.setupFee = setupFee;
    }

    public boolean isFreeTrial() {
        return freeTrial;
    }

    public void setFreeTrial(boolean freeTrial) {
        this.freeTrial = freeTrial;
    }

    public int getTrialDays() {
        return trialDays;
    }

    public void setTrialDays(int trialDays) {
        this.trialDays = trialDays;
    }

    public String getValidityType() {
        return validityType;
    }

    public void setValidityType(String validityType) {
        this.validityType = validityType;
    }

    public boolean isShowValidity() {
        return showValidity;
    }

    public void setShowValidity(boolean showValidity) {
        this.showValidity = showValidity;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isProductVariant() {
        return productVariant;
    }

    public void setProductVariant(boolean productVariant) {
        this.productVariant = productVariant;
    }

    public ArrayList<ProductVariant> getProductVariants() {
        return productVariants;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up here.
     */
    public void setProductVariants(ArrayList<ProductVariant> productVariants) {
        this.productVariants = productVariants;
    }

    public boolean isAllowSubscription() {
        return allowSubscription;
    }

    public void setAllowSubscription(boolean allowSubscription) {
        this.allowSubscription = allowSubscription;
    }

    public boolean isSingleClickCheckout() {
        return singleClickCheckout;
    }

    public void setSingleClickCheckout(boolean singleClickCheckout) {
        this.singleClickCheckout = singleClickCheckout;
    }

    /**
     * E.g. "4.5" parses to 4.5f; a null rating makes Float.parseFloat throw NullPointerException,
     * so check it first.
     */
    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public int getTotalRatings() {
        return totalRatings;
    }

    public void setTotalRatings(int totalRatings) {
        this.totalRatings = totalRatings;
    }

    public boolean isAllowReview() {
        return allowReview;
    }

    public void setAllowReview(boolean allowReview) {
        this.allowReview = allowReview;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public int getDiscussionCount() {
        return discussionCount;
    }

    public void setDiscussionCount(int discussionCount) {
        this.discussionCount = discussionCount;
    }

    public int getLiveClassCount() {
        return liveClassCount;
    }

    public void setLiveClassCount(int liveClassCount) {
        this.liveClassCount = liveClassCount;
    }

    public int getLiveTestCount() {
        return liveTestCount;
    }

    public void setLiveTestCount(int liveTestCount) {
        this.liveTestCount = liveTestCount;
    }

    /**
     * Check for both null and empty before parsing; Integer.parseInt("") throws
     * NumberFormatException.
     */
    public String getTotalQuestionCount() {
        return totalQuestionCount;
    }

    public void setTotalQuestionCount(String totalQuestionCount) {
        this.totalQuestionCount = totalQuestionCount;
    }

    public int getCourseCountInPackage() {
        return courseCountInPackage;
    }

    public void setCourseCountInPackage(int courseCountInPackage) {
        this.courseCountInPackage = courseCountInPackage;
    }

    public boolean isHidePackageRibbon() {
        return hidePackageRibbon;
    }

    public void setHidePackageRibbon(boolean hidePackageRibbon) {
        this.hidePackageRibbon = hidePackageRibbon;
    }

    public boolean isSample() {
        return sample;
    }

    public void setSample(boolean sample) {
        this.sample = sample;
    }

    /**
     * Raw text; build a JSONArray from it to read the sections, which throws JSONException on
     * malformed text.
     */
    public String getSampleSectionJsonArray() {
        return sampleSectionJsonArray;
    }

    public void setSampleSectionJsonArray(String sampleSectionJsonArray) {
        this.sampleSectionJsonArray = sampleSectionJsonArray;
    }

    /**
     * Same raw form as the sample sections; parse it before use.
     */
    public String getCourseTocItemsJsonArray() {
        return courseTocItemsJsonArray;
    }

    public void setCourseTocItemsJsonArray(String courseTocItemsJsonArray) {
        this.courseTocItemsJsonArray = courseTocItemsJsonArray;
    }

    public boolean isAllowOffLine() {
        return allowOffLine;
    }

    public void setAllowOffLine(boolean allowOffLine) {
        this.allowOffLine = allowOffLine;
    }

    public boolean isAvailableForMarket() {
        return availableForMarket;
    }

    public void setAvailableForMarket(boolean availableForMarket) {
        this.availableForMarket = availableForMarket;
    }

    public boolean isAvailableOnAndroid() {
        return availableOnAndroid;
    }

    public void setAvailableOnAndroid(boolean availableOnAndroid) {
        this.availableOnAndroid = availableOnAndroid;
    }

    /**
     * Null until set, so compare by calling equals on the literal, e.g. "download".equals(status).
     */
    public String getDonloadStatus() {
        return donloadStatus;
    }

    public void setDonloadStatus(String donloadStatus) {
        this.donloadStatus = donloadStatus;
    }

    /**
     * A string rather than a JSONObject, so it is kept exactly as received and serializes with the
     * entity.
     */
    public String getBookJsonObject() {
        return bookJsonObject;
    }

    /**
     * Setting this text does not update the other fields, so the two can differ if either is
     * changed afterwards.
     */
    public void setBookJsonObject(String bookJsonObject) {
        this.bookJsonObject = bookJsonObject;
    }
}
