/*
 * Declares an empty class that has no members, state or behavior.
 */
package com.bravazo.picfolio

class PickerSessionExternalSyntheticBackport0
{
}
