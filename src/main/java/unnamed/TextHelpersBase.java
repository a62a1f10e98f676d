package unnamed;

/**
 * Root of the TextHelpersBaseOne, TextHelpersBaseTwo, TextHelpersBaseThree chain that
 * TextHelpers extends; it adds no members.
 */
public abstract class TextHelpersBase {
}
