package com.cyteto.v20.report.brd;

import com.thoughtworks.xstream.XStream;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * What the reader and the writer of report data files share: the charset and the XStream setup.
 */
public abstract class BrdInOut
{

    protected Charset charset = StandardCharsets.UTF_8;


    protected XStream createXStream()
    {
        XStream xStream = new XStream();
        Class<?>[] types = { BrdHeader.class, BrdRow.class, BrdCell.class, BrdValue.class };
        xStream.processAnnotations( types );
        xStream.allowTypes( types );
        return xStream;
    }

}
