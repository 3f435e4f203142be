/*
 * Holds one login's state: an error message, fiName, an id, two separate status codes, and the
 * last update time as both text and a Date.
 */
package com.lorlemex.dto;

import java.util.Date;

public class FiLoginDTO {
  private String errorMessage;
  private String fiName;
  private Long id;
  /**
   * mintStatus and status are distinct ints, each 0 until set; neither is derived from the other
   * here.
   */
  private int mintStatus;
  private int status;
  /**
   * lastUpdated and lastUpdateDate are set independently and can disagree.
   */
  private String lastUpdated;
  private Date lastUpdateDate;

  public String getErrorMessage() {
    return errorMessage;
  }

  public String getFiName() {
    return fiName;
  }

  public Long getId() {
    return id;
  }

  public Date getLastUpdateDate() {
    return lastUpdateDate;
  }

  public String getLastUpdated() {
    return lastUpdated;
  }

  public int getMintStatus() {
    return mintStatus;
  }

  public int getStatus() {
    return status;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public void setFiName(String fiName) {
    this.fiName = fiName;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setLastUpdateDate(Date lastUpdateDate) {
    this.lastUpdateDate = lastUpdateDate;
  }
  
  public void setLastUpdated(String lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  public void setMintStatus(int mintStatus) {
    this.mintStatus = mintStatus;
  }

  public void setStatus(int status) {
    this.status = status;
  }
}
