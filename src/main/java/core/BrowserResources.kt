package core

/** The in-app browser's images: back and close. */
typealias BrowserIcons = hd.R.drawable

/** The in-app browser's texts: the placeholder shown while the page can't be. */
typealias BrowserStrings = hd.R.string
