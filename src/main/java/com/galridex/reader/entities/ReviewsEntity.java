/*
 * Plain data holder for one review: each setter stores its value as given and each getter returns
 * it unchanged, with no checks, so strings start null, rating 0 and the three flags false until
 * set.
 */
package com.galridex.reader.entities;

/**
 * One learner review of a course: its text, star rating and author, with the tags the list shows
 * (featured, the user's own review, verified purchase).
 */
public class ReviewsEntity {

    private String id;
    private String ownerName;
    private String profileImageUrl;
    private String reviewText;
    /**
     * A float, so a fractional rating such as 4.5 is kept exactly as set; nothing here limits its
     * range.
     */
    private float rating;
    /**
     * Kept as text, so this class does no date parsing or formatting.
     */
    private String createdDate;
    private boolean featured;
    private boolean myReview;
    private boolean verifiedPurchase;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    /**
     * The only getter for reviewText, so anything that shows the review text reads it through this
     * name.
     */
    public String getReviewTextm() {
        return reviewText;
    }

    public void setReviewText(String reviewText) {
        this.reviewText = reviewText;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public boolean isMyReview() {
        return myReview;
    }

    public void setMyReview(boolean myReview) {
        this.myReview = myReview;
    }

    public boolean isVerifiedPurchase() {
        return verifiedPurchase;
    }

    public void setVerifiedPurchase(boolean verifiedPurchase) {
        this.verifiedPurchase = verifiedPurchase;
    }
}
