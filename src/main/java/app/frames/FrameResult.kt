package app.frames

/** A frame read into a buffer; sources that draw into a surface never make one. */
class FrameResult
