package ca.evletia.roadtripradar.ui

// default content type: the same (none) for every item
object ThemeSelectorNullContentType : (Any?) -> Nothing? {
    /**
     * The parameter is ignored, so any item, even null, yields null.
     */
    override fun invoke(item: Any?) = null
}
