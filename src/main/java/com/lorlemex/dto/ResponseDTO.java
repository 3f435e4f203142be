/*
 * Wraps one reply: a status, an untyped data payload, a token and user id, a version status, and
 * counts of logins done and in total while refreshing.
 */
package com.lorlemex.dto;

import com.lorlemex.dto.type.MintResponseStatus;

public class ResponseDTO {

  /**
   * Typed as Object, so a reader must cast it to the type it expects, and a wrong cast throws
   * ClassCastException.
   */
  private Object data;
  /**
   * Both refresh counts are boxed and null until set, so a ratio such as 2 of 5 needs a null check
   * and a zero-total check first.
   */
  private Integer numFiLoginsDoneRefreshing;
  private Integer numTotalFiLoginsRefreshing;
  private MintResponseStatus status;
  private String token;
  private Long userId;
  private Integer versionStatus;

  public Object getData() {
    return data;
  }

  public Integer getNumFiLoginsDoneRefreshing() {
    return numFiLoginsDoneRefreshing;
  }
  
  public Integer getNumTotalFiLoginsRefreshing() {
    return numTotalFiLoginsRefreshing;
  }
  
  public MintResponseStatus getStatus() {
    return status;
  }

  public String getToken() {
    return token;
  }

  public Long getUserId() {
    return userId;
  }

  public Integer getVersionStatus() {
    return versionStatus;
  }

  public void setData(Object data) {
    this.data = data;
  }

  public void setNumFiLoginsDoneRefreshing(Integer numFiLoginsDoneRefreshing) {
    this.numFiLoginsDoneRefreshing = numFiLoginsDoneRefreshing;
  }

  public void setNumTotalFiLoginsRefreshing(Integer numTotalFiLoginsRefreshing) {
    this.numTotalFiLoginsRefreshing = numTotalFiLoginsRefreshing;
  }

  public void setStatus(MintResponseStatus status) {
    this.status = status;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public void setUserId(Long userId) {
    this.userId = userId;
  }

  public void setVersionStatus(Integer versionStatus) {
    this.versionStatus = versionStatus;
  }
}
