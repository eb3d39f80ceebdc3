/*
 * Answers, for the name search, whether a candidate name is already taken.
 */
package app.landscape3;

interface NameChecker {
  boolean isNameTaken(String name);
}
