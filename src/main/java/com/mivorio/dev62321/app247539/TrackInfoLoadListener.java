/*
 * Metadata callback: a result is passed on, together with the item, to the owner's
 * showTrackInfoAsync. An error only records the returned HTML.
 */
package com.mivorio.dev62321.app247539;

final class TrackInfoLoadListener implements MetadataTask.Callback
{

    final Audio26694 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio26694 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 webInfo)
    {
        owner.showTrackInfoAsync(item, webInfo);
    }

    @Override
    public final void onError(String html, int status)
    {
        // Status -3 falls through to -1, so both store the HTML in lastBadHtml; any other status
        // leaves it unchanged.
        switch (status)
        {
            case -3:
                // don't break!

            case -1:
                owner.lastBadHtml = html;
                break;

            default:
                // Other statuses are ignored
                break;
        }
    }
}
