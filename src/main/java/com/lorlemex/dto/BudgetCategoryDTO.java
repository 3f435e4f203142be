/*
 * Holds one category's budget for a month: amount, budgeted amount, overage, dates as Date and
 * text, and status codes. compareTo ranks categories by budgetAmount minus amount, ascending, so
 * those with the smallest or most negative remainder come first.
 */
package com.lorlemex.dto;

import java.math.BigDecimal;
import java.util.Date;

public class BudgetCategoryDTO implements Comparable<BudgetCategoryDTO> {

  private BigDecimal amount;
  private BigDecimal budgetAmount;
  /**
   * budgetOver is stored as given, is not derived here from amount and budgetAmount, and is not
   * read by compareTo.
   */
  private BigDecimal budgetOver;
  private int categoryId;
  private String categoryName;
  private Date dateMonth;
  private String dateMonthString;
  private Long id;
  private Date paymentDate;
  private String paymentDateString;
  /**
   * performanceStatus is an int that reads 0 until set, while status is a boxed Integer that can
   * be null.
   */
  private int performanceStatus;
  private Integer status;
  private String type;

  @Override
  public int compareTo(BudgetCategoryDTO another) {
    // Example: budget 100 with amount 130 gives -30, and budget 50 with amount 20 gives 30, so the
    // first sorts ahead. BigDecimal.compareTo ignores scale, so 30 and 30.00 tie. A null amount or
    // budgetAmount on either side throws NullPointerException.
    return this.getBudgetAmount().subtract(this.getAmount()).compareTo(another.getBudgetAmount().subtract(another.getAmount()));
  }

  public BigDecimal getAmount() {
    return amount;
  }

  public BigDecimal getBudgetAmount() {
    return budgetAmount;
  }

  public BigDecimal getBudgetOver() {
    return budgetOver;
  }

  public int getCategoryId() {
    return categoryId;
  }

  public String getCategoryName() {
    return categoryName;
  }

  public Date getDateMonth() {
    return dateMonth;
  }

  public String getDateMonthString() {
    return dateMonthString;
  }

  public Long getId() {
    return id;
  }

  public Date getPaymentDate() {
    return paymentDate;
  }
  
  public String getPaymentDateString() {
    return paymentDateString;
  }

  public int getPerformanceStatus() {
    return performanceStatus;
  }

  public Integer getStatus() {
    return status;
  }

  public String getType() {
    return type;
  }

  public void setAmount(BigDecimal amount) {
    this.amount = amount;
  }

  public void setBudgetAmount(BigDecimal budgetAmount) {
    this.budgetAmount = budgetAmount;
  }

  public void setBudgetOver(BigDecimal budgetOver) {
    this.budgetOver = budgetOver;
  }

  public void setCategoryId(int categoryId) {
    this.categoryId = categoryId;
  }

  public void setCategoryName(String categoryName) {
    this.categoryName = categoryName;
  }

  public void setDateMonth(Date dateMonth) {
    this.dateMonth = dateMonth;
  }

  public void setDateMonthString(String dateMonthString) {
    this.dateMonthString = dateMonthString;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setPaymentDate(Date paymentDate) {
    this.paymentDate = paymentDate;
  }

  public void setPaymentDateString(String paymentDateString) {
    this.paymentDateString = paymentDateString;
  }

  public void setPerformanceStatus(int performanceStatus) {
    this.performanceStatus = performanceStatus;
  }

  public void setStatus(Integer status) {
    this.status = status;
  }

  public void setType(String type) {
    this.type = type;
  }
}
