package unnamed;

/**
 * Adds no members to TextHelpersBase; TextHelpersBaseTwo builds on it.
 */
public abstract class TextHelpersBaseOne extends TextHelpersBase {
}
