/*
 * Turns a set of static weights for loading parts into percentages and maps a stage code to an
 * overall progress value. The compute methods sum the current static fields each time and also
 * store the sums in totalWeight, partialWeight and loadedWeight. progressForStage picks the
 * formula by stage: download stages scale the loaded percentage, stage 80 uses the partial
 * percentage, and every other stage gives 100.
 */
package my.alvinex.common.layout;

public class ProgressCalculator {
    public static float resourceProgress = 0;
    public static float scriptProgress = 0;
    public static float assetProgress = 0;
    public static float extraProgress = 0;
    public static float downloadProgress = 0;
    /**
     * Starts at 10 so the total weight is not zero while the other parts are still 0; if the total
     * were 0 the percentages would be NaN or infinite.
     */
    public static float finalProgress = 10;
    /**
     * -1 until the matching compute method first runs.
     */
    public static float totalWeight    = -1;
    public static float partialWeight  = -1;
    public static float loadedWeight   = -1;
    public static float computePartialPercent()
    {
        // Everything except the download weight, as a share of the total; with only finalProgress
        // at 10 this gives 10/10*100 = 100.
        return computePartialWeight()/computeTotalWeight()*100;
    }
    public static float computeLoadedPercent()
    {
        // Leaves out both download and final weights, so it stays below 100 whenever either of
        // them is positive.
        return computeLoadedWeight()/computeTotalWeight()*100;
    }
    public static float computeTotalWeight()
    {
        totalWeight =
                resourceProgress +
                        scriptProgress   +
                        assetProgress    +
                        extraProgress   +
                        downloadProgress +
                        finalProgress;
        return totalWeight;
    }
    public static float computePartialWeight()
    {
        partialWeight =
                resourceProgress +
                        scriptProgress   +
                        assetProgress    +
                        extraProgress    +
                        finalProgress;
        return partialWeight;
    }
    public static float computeLoadedWeight()
    {
        loadedWeight =
                resourceProgress +
                        scriptProgress   +
                        assetProgress    +
                        extraProgress;
        return loadedWeight;
    }
    public static boolean isDownloadStage(int stage)
    {
        // Stages 10, 30, 40, 50, 60 and 70 count as download stages.
        return stage == 50 ||
                stage == 40 ||
                stage == 60 ||
                stage == 30 ||
                stage == 70 ||
                stage == 10;
    }
    public static boolean isMovingStage(int stage)
    {
        return stage == 80;
    }
    public static boolean isCopyStage(int stage)
    {
        return stage == 92;
    }
    /** 各下载阶段在已加载进度中所占的比例 */
    public static float stageWeight(int stage)
    {
        if(stage == 50)
        {
            return 0.2f;
        }else if(stage == 10)
        {
            return 0.35f;
        }else if(stage == 40)
        {
            return 0.55f;
        }else if(stage == 60)
        {
            return 0.9f;
        }else if(stage == 30)
        {
            return 0.95f;
        }else if(stage == 70)
        {
            return 0.95f;
        }else {
            // Any stage not listed, including 80 and 92, gets full weight.
            return 1.0f;
        }
    }
    /**
     * Example: resource 20, script 20, download 50, final 10, others 0 gives a total of 100 and a
     * loaded percentage of 40, so stage 10 yields 40*0.35 = 14. The progress argument does not
     * enter the result.
     */
    public static float progressForStage(int progress,int stage)
    {
        float ret = 100;
        if(isDownloadStage(stage))
        {
            ret = computeLoadedPercent()*stageWeight(stage);
        }else if(isMovingStage(stage))
        {
            ret  = computePartialPercent();
        }else if(isCopyStage(stage))
        {
            ret = 100;
        }
        return ret;
    }
}
