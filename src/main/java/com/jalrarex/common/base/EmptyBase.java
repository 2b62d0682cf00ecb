/*
 * Declares an empty public class with no fields or methods.
 */
package com.jalrarex.common.base;

public class EmptyBase {
}
