/*
 * Records spending summed for one merchant name, with a count, and sorts by amount, ascending.
 */
package com.lorlemex.dto;

public class AggregateMerchantSpendingDTO implements Comparable<AggregateMerchantSpendingDTO> {

  private Float amount;
  private String merchantName;
  /**
   * count plays no part in ordering.
   */
  private int count;

  /**
   * Float.compareTo ranks ascending. A null amount, the default, throws NullPointerException.
   */
  @Override
  public int compareTo(AggregateMerchantSpendingDTO another) {
    return this.getAmount().compareTo(another.getAmount());
  }

  public Float getAmount() {
    return amount;
  }
  
  public int getCount() {
    return count;
  }

  public String getMerchantName() {
    return merchantName;
  }

  public void setAmount(Float amount) {
    this.amount = amount;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public void setMerchantName(String merchantName) {
    this.merchantName = merchantName;
  }
}
