// Stand-in for an HTTP client's route, which Dispatcher only keeps in a set and removes.
package okhttp3

class x_2
