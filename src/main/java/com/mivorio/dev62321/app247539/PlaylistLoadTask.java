package com.mivorio.dev62321.app247539;

/**
 * A playlist load that a screen may hold while its services are connected.
 */
public class PlaylistLoadTask
{
}
