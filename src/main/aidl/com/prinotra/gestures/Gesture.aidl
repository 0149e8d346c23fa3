package com.prinotra.gestures;

parcelable Gesture;
