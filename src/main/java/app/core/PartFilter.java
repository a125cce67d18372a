package app.core;

/**
 * Selects multipart parts; the default takes every part.
 */
public class PartFilter {

    public boolean accept(FormPart part) {
        // Subclasses override this. True keeps the part.
        return true;
    }
}
