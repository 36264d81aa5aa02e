package net.sylerio.mp_tools
