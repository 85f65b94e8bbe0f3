package com.pritelio.reactnativencwsdk;

public final class R {}
