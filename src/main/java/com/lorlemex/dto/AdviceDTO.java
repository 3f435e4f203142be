/*
 * Holds one piece of advice or offer content: headline, body and call-to-action text, image and
 * offer links held as URI, identifiers, a priority, and viewed and ignored flags. Nothing here
 * orders items by priority or checks links for null; it has only getters and setters.
 */
package com.lorlemex.dto;

import java.net.URI;
import java.util.Date;

public class AdviceDTO {

  private long adviceVersionedId;
  /**
   * A mutable java.util.Date. The getter returns the stored object itself, so changing the
   * returned Date changes this DTO.
   */
  private Date creationTime;
  private long userAdviceId;
  private String body;
  private String callToAction;
  private String campaignName;
  private String headline;
  /**
   * URIs are stored as given, with no check here that they are absolute or non-null.
   */
  private URI largeImageUrl;
  private long offerId;
  private URI offerLink;
  private URI offerLink2;
  /**
   * A plain long; no method in this class ranks or compares by it.
   */
  private long priority;
  /**
   * Both flags read false until their setters are called.
   */
  private boolean isIgnored;
  private boolean isViewed;
  
  public long getAdviceVersionedId() {
    return adviceVersionedId;
  }

  public String getBody() {
    return body;
  }

  public String getCallToAction() {
    return callToAction;
  }

  public String getCampaignName() {
    return campaignName;
  }

  public Date getCreationTime() {
    return creationTime;
  }

  public String getHeadline() {
    return headline;
  }

  public URI getLargeImageUrl() {
    return largeImageUrl;
  }

  public long getOfferId() {
    return offerId;
  }

  public URI getOfferLink() {
    return offerLink;
  }

  public URI getOfferLink2() {
    return offerLink2;
  }

  public long getPriority() {
    return priority;
  }

  public long getUserAdviceId() {
    return userAdviceId;
  }

  public boolean isIgnored() {
    return isIgnored;
  }

  public boolean isViewed() {
    return isViewed;
  }

  public void setAdviceVersionedId(long adviceVersionedId) {
    this.adviceVersionedId = adviceVersionedId;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public void setCallToAction(String callToAction) {
    this.callToAction = callToAction;
  }

  public void setCampaignName(String campaignName) {
    this.campaignName = campaignName;
  }

  public void setCreationTime(Date creationTime) {
    this.creationTime = creationTime;
  }

  public void setHeadline(String headline) {
    this.headline = headline;
  }

  public void setIgnored(boolean isIgnored) {
    this.isIgnored = isIgnored;
  }

  public void setLargeImageUrl(URI largeImageUrl) {
    this.largeImageUrl = largeImageUrl;
  }

  public void setOfferId(long offerId) {
    this.offerId = offerId;
  }

  public void setOfferLink(URI offerLink) {
    this.offerLink = offerLink;
  }

  public void setOfferLink2(URI offerLink2) {
    this.offerLink2 = offerLink2;
  }

  public void setPriority(long priority) {
    this.priority = priority;
  }

  public void setUserAdviceId(long userAdviceId) {
    this.userAdviceId = userAdviceId;
  }

  public void setViewed(boolean isViewed) {
    this.isViewed = isViewed;
  }
}
