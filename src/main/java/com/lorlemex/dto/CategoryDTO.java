/*
 * Describes one category in a tree by name, id, parent id and depth, with a soft-delete flag.
 * Sorting goes by name while equality and hashing go by id, so two categories with the same name
 * compare as 0 yet are not equal.
 */
package com.lorlemex.dto;

public class CategoryDTO implements Comparable<CategoryDTO> {

  private String categoryName;
  /**
   * depth, parentId and softDeleted are package-private, so other classes in this package can read
   * and write them directly.
   */
  int depth;
  private Long id;
  Long parentId;
  boolean softDeleted;

  @Override
  public int compareTo(CategoryDTO another) {
    // String.compareTo is case-sensitive, so "Zoo" sorts before "apple". A null name on either
    // side throws NullPointerException.
    return this.categoryName.compareTo(another.categoryName);
  }
  
  /**
   * Two categories are equal, and hash alike, when their ids match, whatever their names; a null id
   * on this side throws NullPointerException in both.
   */
  @Override 
  public boolean equals(Object o) {
    if (o instanceof CategoryDTO) {
      return this.getId().equals(((CategoryDTO)o).getId());
    } else {
      // Any other type, including null, falls back to Object's identity test and so returns false.
      return super.equals(o);
    }
  }

  @Override
  public int hashCode() {
    return this.getId().hashCode();
  }

  public String getCategoryName() {
    return categoryName;
  }

  public int getDepth() {
    return depth;
  }

  public Long getId() {
    return id;
  }

  public Long getParentId() {
    return parentId;
  }

  public boolean isSoftDeleted() {
    return softDeleted;
  }

  public void setCategoryName(String categoryName) {
    this.categoryName = categoryName;
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setParentId(Long parentId) {
    this.parentId = parentId;
  }

  public void setSoftDeleted(boolean softDeleted) {
    this.softDeleted = softDeleted;
  }

}
