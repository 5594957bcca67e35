#!/usr/bin/env python3
"""Makes the game's binary resource files from the readable sources beside this script.

Usage: build.py OUTDIR. Each module below writes its files into OUTDIR (the jar root)
and checks that each fits the byte size its resource id encodes.
"""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

MODULES = ("strings", "layouts", "sprites", "levels", "sounds")

if __name__ == "__main__":
    out = sys.argv[1]
    os.makedirs(out, exist_ok=True)
    for name in MODULES:
        __import__(name).build(out)
