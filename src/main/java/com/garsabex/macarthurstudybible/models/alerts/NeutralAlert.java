/*
 * Concrete alert kind that only makes GeneralAlert instantiable and adds nothing to it.
 */
package com.garsabex.macarthurstudybible.models.alerts;

public class NeutralAlert extends GeneralAlert {
}
