// Stand-in for ARCore's NotYetAvailableException: the frame has no depth yet.
package com.google.ar.core.exceptions

class NotYetAvailableException : Exception()
