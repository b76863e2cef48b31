/*
 * Declares an empty class with no fields or methods.
 */
package cn.talvizo.psychology.utils;

public class Tools {
}
