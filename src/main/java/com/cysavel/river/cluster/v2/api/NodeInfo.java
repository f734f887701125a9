/*
 * Value object that pairs a node id with its base URL. Two instances are equal when both fields
 * match, and nulls compare equal to nulls.
 */
package com.cysavel.river.cluster.v2.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class NodeInfo
{
    private String        nodeId;
    private String        baseUrl;

    /**
     * No-argument form leaves both fields null; the getters then return null, and equals and
     * hashCode still work because Guava's Objects helpers accept nulls.
     */
    public NodeInfo()
    {
    }

    public NodeInfo(String nodeId, String baseUrl)
    {
        this.nodeId = nodeId;
        this.baseUrl = baseUrl;
    }

    public String getNodeId()
    {
        return nodeId;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(getClass())
                .add("nodeId", nodeId)
                .add("baseUrl", baseUrl)
                .toString();
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // A null argument and any object that is not a NodeInfo both fail this check, so equals
        // returns false for them without throwing.
        if (!(obj instanceof NodeInfo))
            return false;
        NodeInfo that = (NodeInfo)obj;
        return Objects.equal(this.nodeId, that.nodeId) &&
                Objects.equal(this.baseUrl, that.baseUrl);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(nodeId, baseUrl);
    }
}
