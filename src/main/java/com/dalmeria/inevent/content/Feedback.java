/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.dalmeria.inevent.content;

public class Feedback {
}
