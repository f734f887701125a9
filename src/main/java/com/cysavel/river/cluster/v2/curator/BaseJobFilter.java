/*
 * Default capability check for placing a submitted job on a worker: the second argument must
 * appear in the worker's capabilities, unless the worker advertises none.
 */
package com.cysavel.river.cluster.v2.curator;

import com.cysavel.river.cluster.v2.api.WorkerInfo;

import java.util.List;
import java.util.function.BiPredicate;

public class BaseJobFilter implements BiPredicate<WorkerInfo, List<String>>
{
    @Override
    public boolean test(WorkerInfo workerInfo, List<String> args)
    {
        if (workerInfo == null || args == null)
        {
            return false;
        }
        else if (args.size() < 2)
        {
            return false;
        }
        else if (workerInfo.getCapabilities() == null || workerInfo.getCapabilities().size() == 0)
        { // worker doesn't advertise capabilities
            return true;
        }
        else
        {
            // For example, args [x, "gpu"] match a worker advertising ["gpu", "ssd"] and fail
            // against one advertising ["ssd"]; the match is exact and case-sensitive.
            return workerInfo.getCapabilities().contains(args.get(1));
        }
    }
}
