/*
 * Holds a budgeted total, the amount remaining and a performance status. The nested enum maps the
 * status codes 1 to 3.
 */
package com.lorlemex.dto;

import java.math.BigDecimal;

public class BudgetDTO {
  
  public enum BudgetPerformanceStatus {
    UNDER(1), WARNING(2), OVER(3);
    
    private int _value;
    
    private BudgetPerformanceStatus(int val) {
      _value = val;
    }
    
    /**
     * Any code other than 1, 2 or 3, such as 0 or 4, maps to OVER rather than failing.
     */
    public static BudgetPerformanceStatus fromInt(int val) {
      for (BudgetPerformanceStatus t : BudgetPerformanceStatus.values()) {
        if (val == t.toInt()) {
          return t;
        }
      }
      
      return OVER;
    }

    public int toInt() {
      return _value;
    }
  }

  private BigDecimal amountBudgeted;
  private BigDecimal amountRemaining = BigDecimal.ZERO;
  /**
   * Package-private and never defaulted, so it is null until set, unlike the two amounts, which
   * start at zero.
   */
  BudgetPerformanceStatus budgetPerformanceStatus;

  /**
   * amountBudgeted gets its zero here and amountRemaining gets its zero at its declaration, with
   * the same effect.
   */
  public BudgetDTO() {
    amountBudgeted = BigDecimal.ZERO;
  }
    
  public BigDecimal getAmountBudgeted() {
    return amountBudgeted;
  }
  
  public BigDecimal getAmountRemaining() {
    return amountRemaining;
  }
  
  public BudgetPerformanceStatus getBudgetPerformanceStatus() {
    return budgetPerformanceStatus;
  }
  
  public void setAmountBudgeted(BigDecimal amountBudgeted) {
    this.amountBudgeted = amountBudgeted;
  }
  
  public void setAmountRemaining(BigDecimal amountRemaining) {
    this.amountRemaining = amountRemaining;
  }
  
  public void setBudgetPerformanceStatus(BudgetPerformanceStatus budgetPerformanceStatus) {
    this.budgetPerformanceStatus = budgetPerformanceStatus;
  }
}
