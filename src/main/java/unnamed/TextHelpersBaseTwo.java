package unnamed;

/**
 * Adds no members; it sits between TextHelpersBaseOne and TextHelpersBaseThree.
 */
public abstract class TextHelpersBaseTwo extends TextHelpersBaseOne {
}
