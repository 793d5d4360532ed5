/*
 * Plain holder of two private strings, an id and an owner.
 */
package com.zenlanix.talibi.models;

public class Attachment {

  private String id;
  private String owner;
}
