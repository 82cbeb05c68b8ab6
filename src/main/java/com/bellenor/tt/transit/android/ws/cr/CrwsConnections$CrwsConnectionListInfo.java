package com.bellenor.tt.transit.android.ws.cr;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.w3c.dom.Element;

public class CrwsConnections$CrwsConnectionListInfo
{  
  private final ImmutableList<CrwsConnections$CrwsConnectionInfo> aoConnections;

  /**
   * Holds the connections parsed from one list element.
   */
  public CrwsConnections$CrwsConnectionListInfo(Element elem)
  {
    CrwsUtils.getAttrBool(elem, "bAllowPrev");
    CrwsUtils.getAttrBool(elem, "bAllowNext");
    CrwsUtils.getAttr(elem, "sDestCity");
    
    // Connections keep their document order in an immutable list, which the getter shares
    // directly.
    List<Element> list = CrwsUtils.getChildElems(elem, "aoConnections");
    ImmutableList.Builder<CrwsConnections$CrwsConnectionInfo> aoConnectionsBuilder = new ImmutableList.Builder<CrwsConnections$CrwsConnectionInfo>();
    for (Element child : list)
    {
      aoConnectionsBuilder.add(new CrwsConnections$CrwsConnectionInfo(child));  
    }
    this.aoConnections = aoConnectionsBuilder.build();
  }

  public ImmutableList<CrwsConnections$CrwsConnectionInfo> getAoConnections()
  {
    return aoConnections;
  }
}
