/*
 * Holds two float spending totals, credit and debt, each 0.0 until set.
 */
package com.lorlemex.dto;

public class SpendingDTO {

  /**
   * A float keeps about seven significant digits, so sums in the millions can lose cents.
   */
  private float spendingCredit;
  private float spendingDebt;

  public float getSpendingCredit() {
    return spendingCredit;
  }

  public float getSpendingDebt() {
    return spendingDebt;
  }

  public void setSpendingCredit(float spendingCredit) {
    this.spendingCredit = spendingCredit;
  }

  public void setSpendingDebt(float spendingDebt) {
    this.spendingDebt = spendingDebt;
  }
}
