package core

/** A page for the in-app browser, and whether the page may go back, as its owner says. */
class BrowserSession(val url: String, val navigationState: Observable<NavigationState>)

data class NavigationState(val canGoBack: Boolean)
