package com.lordalio.djgoyang2jariremixoffline;

/**
 * The track info shown for a track, taken from its ID3v2 text frames.
 */
final class TrackInfo
{
    final String genre;
    final String date;
    final String bpm;
    final String title;
    final String author;
    final String copyright;

    TrackInfo(TrackResult result)
    {
        genre = result.getFrame("TCON");
        String recorded = result.getFrame("TDRC");
        date = (recorded.length() > 0) ? recorded : result.getFrame("TYER");
        bpm = result.getFrame("TBPM");
        title = result.getFrame("TIT2");
        author = result.getFrame("TPE1");
        copyright = result.getFrame("TCOP");
    }

    /**
     * @return a "label: value" line for each label and non-empty value given in turn
     */
    static String describe(String... labelsAndValues)
    {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < labelsAndValues.length; i += 2)
        {
            if (labelsAndValues[i + 1] != null && labelsAndValues[i + 1].length() > 0)
            {
                text.append(labelsAndValues[i]).append(": ").append(labelsAndValues[i + 1]).append('\n');
            }
        }
        return text.toString().trim();
    }
}
