/*
 * Plain data holder pairing two integer branding values with whether they apply to the speaker or
 * the microphone; the empty constructor leaves the ints 0 and the type null.
 */
package com.fennolor.central.x7.device;

public class BrandingFeatures
{
    public enum BrandingFeatureType
    {
        speakerBrandingFeatureType,
        micBrandingFeatureType
    }

    public BrandingFeatures()
    {

    }

    public BrandingFeatures(int brandingFeatureName, int brandingFeature, BrandingFeatureType brandingFeatureType)
    {
        m_brandingFeatureName = brandingFeatureName;
        m_brandingFeature = brandingFeature;
        m_brandingFeatureType = brandingFeatureType;
    }

    public int m_brandingFeatureName;
    public int m_brandingFeature;
    public BrandingFeatureType m_brandingFeatureType;
}
