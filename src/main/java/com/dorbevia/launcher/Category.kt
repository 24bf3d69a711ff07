package com.dorbevia.launcher

/** The four orbs of the deck; a deck item stores its orb's name as its category. */
enum class Category { APPS, WEB, TOOLS, FILES }
