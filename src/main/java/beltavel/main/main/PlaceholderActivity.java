/*
 * Empty class with no fields, methods or behavior of its own.
 */
package beltavel.main.main;

public class PlaceholderActivity {
}
