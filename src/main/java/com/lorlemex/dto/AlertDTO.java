/*
 * Holds one alert: ids of the linked account, category and transaction, the alert type as both a
 * number and text, and dates as both Date and text. Every field is a boxed type, so each reads as
 * null until set, and nothing keeps the paired forms in step.
 */
package com.lorlemex.dto;

import java.util.Date;

public class AlertDTO {
  private Long accountId;
  private Long categoryId;
  private Date date;
  private String dateString;
  private String details;
  private Long id;
  /**
   * intAlertType and stringAlertType are set independently; neither is derived from the other
   * here.
   */
  private Integer intAlertType;
  private Date lastSeen;
  private String lastSeenString;
  /**
   * getNewAlert returns a Boolean, so unboxing it in a condition throws NullPointerException while
   * it is unset.
   */
  private Boolean newAlert;
  private String stringAlertType;
  private Long transactionId;
  
  public Long getAccountId() {
    return accountId;
  }
  
  public Long getCategoryId() {
    return categoryId;
  }
  
  public Date getDate() {
    return date;
  }
  
  public String getDateString() {
    return dateString;
  }
  
  public String getDetails() {
    return details;
  }
  
  public Long getId() {
    return id;
  }
  
  public Integer getIntAlertType() {
    return intAlertType;
  }
  
  public Date getLastSeen() {
    return lastSeen;
  }
  
  public String getLastSeenString() {
    return lastSeenString;
  }
  
  public Boolean getNewAlert() {
    return newAlert;
  }
  
  public String getStringAlertType() {
    return stringAlertType;
  }

  public Long getTransactionId() {
    return transactionId;
  }

  public void setAccountId(Long accountId) {
    this.accountId = accountId;
  }

  public void setCategoryId(Long categoryId) {
    this.categoryId = categoryId;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void setDateString(String dateString) {
    this.dateString = dateString;
  }

  public void setDetails(String details) {
    this.details = details;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setIntAlertType(Integer intAlertType) {
    this.intAlertType = intAlertType;
  }
  
  public void setLastSeen(Date lastSeen) {
    this.lastSeen = lastSeen;
  }

  public void setLastSeenString(String lastSeenString) {
    this.lastSeenString = lastSeenString;
  }

  public void setNewAlert(Boolean newAlert) {
    this.newAlert = newAlert;
  }

  public void setStringAlertType(String stringAlertType) {
    this.stringAlertType = stringAlertType;
  }

  public void setTransactionId(Long transactionId) {
    this.transactionId = transactionId;
  }
}
