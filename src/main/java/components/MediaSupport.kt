package components

/** Media helper that MainActivity keeps; none of its members is called. */
class MediaSupport
