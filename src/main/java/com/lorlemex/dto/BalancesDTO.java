/*
 * Holds cash, credit and investment totals. Each starts at BigDecimal.ZERO, so a total that was
 * never set reads as zero rather than null.
 */
package com.lorlemex.dto;

import java.math.BigDecimal;

public class BalancesDTO {
  private BigDecimal cashBalance = BigDecimal.ZERO;
  private BigDecimal creditBalance = BigDecimal.ZERO;
  private BigDecimal investmentBalance = BigDecimal.ZERO;
  
  public BigDecimal getCashBalance() {
    return this.cashBalance;
  }
  
  public BigDecimal getCreditBalance() {
    return this.creditBalance;
  }
  
  public BigDecimal getInvestmentBalance() {
    return this.investmentBalance;
  }
  
  /**
   * The setters accept null, which would replace the zero default.
   */
  public void setCashBalance(BigDecimal cashBalance) {
    this.cashBalance = cashBalance;
  }
  
  public void setCreditBalance(BigDecimal creditBalance) {
    this.creditBalance = creditBalance;
  }
  
  public void setInvestmentBalance(BigDecimal investmentBalance) {
    this.investmentBalance = investmentBalance;
  }
}
