package com.pritafen.animemusicpiano;

final class Radio250125$15
        implements MetadataFetchTask.ResultListener
{

    Radio250125$15(Radio250125 radio250125, AudioItem audioitem)
    {
        radio = radio250125;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata trackmetadata)
    {
        // Hands the fetched metadata for this item back to the radio.
        Radio250125.access$3100(radio, item, trackmetadata);
    }

    @Override
    public final void onFetchFailed(String s, int i)
    {
        // Keeps the raw response only for failure codes -3 and -1; other failures are ignored.
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    final Radio250125 radio;
    final AudioItem item;
}
