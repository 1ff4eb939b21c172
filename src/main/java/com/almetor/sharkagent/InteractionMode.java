package com.almetor.sharkagent;

/** How the user gave the task. */
enum InteractionMode { TEXT, VOICE }
