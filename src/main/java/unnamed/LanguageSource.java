package unnamed;

/**
 * Supplies the page language ("fa" when none was chosen) to the viewers.
 */
public interface LanguageSource extends ValueProvider {
}
