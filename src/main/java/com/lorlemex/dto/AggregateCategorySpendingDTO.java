/*
 * Records spending summed under one category, together with its parent category and tree depth.
 * Instances sort by amount, ascending.
 */
package com.lorlemex.dto;

public class AggregateCategorySpendingDTO implements Comparable<AggregateCategorySpendingDTO> {

  /**
   * A boxed Float, so it is null until setAmount is called.
   */
  private Float amount;
  private int categoryId;
  private String categoryName;
  private int depth;
  private int parentCategoryId;
  private String parentCategoryName;

  /**
   * Float.compareTo puts smaller amounts first, so 12.5 sorts before 40.0, and NaN sorts after
   * every other value. A null amount on either side throws NullPointerException.
   */
  @Override
  public int compareTo(AggregateCategorySpendingDTO another) {
    return this.getAmount().compareTo(another.getAmount());
  }

  public Float getAmount() {
    return amount;
  }

  public int getCategoryId() {
    return categoryId;
  }

  public String getCategoryName() {
    return categoryName;
  }

  public int getDepth() {
    return depth;
  }

  public int getParentCategoryId() {
    return parentCategoryId;
  }

  public String getParentCategoryName() {
    return parentCategoryName;
  }

  public void setAmount(Float amount) {
    this.amount = amount;
  }

  public void setCategoryId(int categoryId) {
    this.categoryId = categoryId;
  }

  public void setCategoryName(String categoryName) {
    this.categoryName = categoryName;
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }

  public void setParentCategoryId(int parentCategoryId) {
    this.parentCategoryId = parentCategoryId;
  }

  public void setParentCategoryName(String parentCategoryName) {
    this.parentCategoryName = parentCategoryName;
  }
}
