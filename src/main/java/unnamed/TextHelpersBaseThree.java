/*
 * Abstract class with no members, between TextHelpersBaseTwo and TextHelpers in the hierarchy.
 */
package unnamed;

public abstract class TextHelpersBaseThree extends TextHelpersBaseTwo {
}
