/*
 * Declares an empty final class with no members or behaviour.
 */
package com.mivorio.dev62321.app247539;

public final class EmptyStub
{
}
