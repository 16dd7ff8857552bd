/*
 * Stand-in for React Native's edge-to-edge switch (react-android): once on, ReactActivity lays its
 * content out behind the system bars.
 */
package com.facebook.react.views.view

var isEdgeToEdgeFeatureFlagOn: Boolean = false
  private set

fun setEdgeToEdgeFeatureFlagOn() {
  isEdgeToEdgeFeatureFlagOn = true
}
