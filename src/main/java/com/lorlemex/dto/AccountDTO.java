/*
 * Carries one account's name, type, balance, institution and status fields, and orders accounts
 * for display. The nested AccountType maps numeric type codes to enum values and display labels.
 * compareTo ranks accounts through sortBalance, so liabilities and assets each follow their own
 * balance direction.
 */
package com.lorlemex.dto;

import android.util.Log;

import java.math.BigDecimal;

public class AccountDTO implements Comparable<AccountDTO> {
  /**
   * The type codes are not contiguous, and BANK and CASH share the label CASH, so a label alone
   * cannot identify a type.
   */
  public enum AccountType {
    BANK(1, "CASH"), CREDIT(3, "CREDIT CARDS"), INVESTMENT(4, "INVESTMENT"), 
    LOAN(6, "LOAN"), MORTGAGE(9, "MORTGAGE"), UNCLASSIFIED(11, "OTHER"), 
    REAL_ESTATE(12, "REAL ESTATE"), VEHICLE(13, "VEHICLE"), 
    OTHER_PROPERTY(14, "OTHER PROPERTY"), CASH(15, "CASH"),
    UNKNOWN(99, "UNKNOWN");

    private final int _type;
    private final String _displayName;

    private AccountType(int type, String displayName) {
      _type = type;
      _displayName = displayName; 
    }

    /**
     * Scans values() in order. An unmatched code such as 2 is logged and yields UNKNOWN, never
     * null or an exception.
     */
    public static AccountType fromInt(int val) {
      for (AccountType t : AccountType.values()) {
        if (t.toInt() == val) {
          return t;
        }
      }

      Log.e("AccountDTO", "Parsing unknown account type: " + val);
      return UNKNOWN;
    }
    
    public String getDisplayName() {
      return _displayName;
    }
    
    public int toInt() {
      return _type;
    }    
  }
  
  private static final String TAG = "AccountDTO";

  private String accountName;
  /**
   * sortBalance reads this. A null type matches none of the liability cases, so it takes the
   * negated, descending branch.
   */
  private AccountType accountType;
  /**
   * Must be non-null before sorting, since sortBalance calls negate on it or returns it for
   * compareTo.
   */
  private BigDecimal balance;
  /**
   * numTransactions and status are ints and read 0 until set; no method here reads them.
   */
  private int numTransactions;
  private String fiName;
  private String errorMessage;
  private String subAccountType;

  private int status;
  private long fiLoginId;
  private long id;
  private boolean isZillow;
  private String lastUpdated;
  

  /**
   * Each side is ranked by its own type, through sortBalance, so a liability and an asset account
   * compare alike from either side. Both balances must be non-null, or this throws
   * NullPointerException.
   */
  @Override
  public int compareTo(AccountDTO another) {
    return sortBalance().compareTo(another.sortBalance());
  }

  /**
   * The value compareTo ranks in ascending order. Liability accounts sort by ascending balance,
   * all others by descending balance: negating reverses the order, so balances 500 and 100 give
   * 100 first for CREDIT but 500 first for BANK.
   */
  private BigDecimal sortBalance() {
    return (accountType == AccountType.LOAN || accountType == AccountType.MORTGAGE
        || accountType == AccountType.CREDIT) ? getBalance() : getBalance().negate();
  }
  
  public String getAccountName() {
    return accountName;
  }
  
  public AccountType getAccountType() {
    return accountType;
  }

  public BigDecimal getBalance() {
    return balance;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public long getFiLoginId() {
    return fiLoginId;
  }

  public String getFiName() {
    return fiName;
  }

  public long getId() {
    return id;
  }

  public String getLastUpdated() {
    return lastUpdated;
  }

  public int getNumTransactions() {
    return numTransactions;
  }

  public int getStatus() {
    return status;
  }

  public String getSubAccountType() {
    return subAccountType;
  }

  public boolean isZillow() {
    return isZillow;
  }

  public void setAccountName(String accountName) {
    this.accountName = accountName;
  }

  public void setAccountType(AccountType accountType) {
    this.accountType = accountType;
  }

  public void setBalance(BigDecimal balance) {
    this.balance = balance;
  }
  
  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }
  
  public void setFiLoginId(long fiLoginId) {
    this.fiLoginId = fiLoginId;
  }
  
  public void setFiName(String fiName) {
    this.fiName = fiName;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setLastUpdated(String lastUpdated) {
    this.lastUpdated = lastUpdated;
  }
  
  public void setNumTransactions(int numTransactions) {
    this.numTransactions = numTransactions;
  }
  
  public void setStatus(int status) {
    this.status = status;
  }

  public void setSubAccountType(String subAccountType) {
    this.subAccountType = subAccountType;
  }

  public void setZillow(boolean isZillow) {
    this.isZillow = isZillow;
  }
}
