// Stand-in for a lifecycle class that Dispatcher only creates and keeps.
package androidx.lifecycle

class D_2
