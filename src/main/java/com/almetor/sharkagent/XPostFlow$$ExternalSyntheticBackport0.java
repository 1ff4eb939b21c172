package com.almetor.sharkagent;

public final class XPostFlow$$ExternalSyntheticBackport0 {}
