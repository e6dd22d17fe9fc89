/*
 * Translates scc-side identifiers to vcc-side ones and caches the answers. Tenant ids can be
 * mapped in both directions; user, profile and group ids are mapped one way only. Each getter
 * first checks its map and on a miss asks Tenants or Profiles, then stores only non-null answers.
 * Tenant ids use flat maps, while the other ids use an inner map per tenant that is created on
 * first use. Entries are never removed, so a mapping changed at the source stays as first cached
 * for the life of the object. getInstance gives a shared instance, but the public constructor can
 * also build separate caches.
 */
package org.renbelio.im;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IDConvertor {
    private Map<Long, Long> sccTenantId2vccTenantId;
    private Map<Long, Long> vccTenantId2SccTenantId;
    private Map<Long, Map<Long, Long> > sccUserId2vccUserId;
    private Map<Long, Map<Long, Long> > sccProfileId2vccCampaignId;
    private Map<Long, Map<Long, Long> > sccGroupId2vccSkillId;
    
    /**
     * The holder class is initialized by the JVM on the first getInstance call. That happens once
     * and is thread-safe, so the shared instance is built lazily without locking.
     */
    private static class SingletonHolder {

        public static final IDConvertor INSTANCE = new IDConvertor();
    }

    public static IDConvertor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public IDConvertor() {
        sccTenantId2vccTenantId = new ConcurrentHashMap<Long, Long>();
        vccTenantId2SccTenantId = new ConcurrentHashMap<Long, Long>();
        sccUserId2vccUserId = new ConcurrentHashMap<Long, Map<Long, Long> >();
        sccProfileId2vccCampaignId = new ConcurrentHashMap<Long, Map<Long, Long> >();
        sccGroupId2vccSkillId = new ConcurrentHashMap<Long, Map<Long, Long> >();
    }
    
    /**
     * This is a cache-aside lookup. A null answer from Tenants is not stored, so an unknown tenant
     * is looked up again on every call. A null argument makes ConcurrentHashMap.get throw
     * NullPointerException.
     */
    public Long getVCCTenantId(Long sccTenantId) {
        Long vccTenantId = sccTenantId2vccTenantId.get(sccTenantId);
        if (vccTenantId == null) {
            vccTenantId = Tenants.getVCCTenantId(sccTenantId);
            if (vccTenantId != null) {
                sccTenantId2vccTenantId.put(sccTenantId, vccTenantId);
            }
        }
        return vccTenantId;
    }
    
    public Long getSCCTenantId(Long vccTenantId) {
        Long sccTenantId = vccTenantId2SccTenantId.get(vccTenantId);
        if (sccTenantId == null) {
            sccTenantId = Tenants.getSCCTenantId(vccTenantId);
            if (sccTenantId != null) {
                vccTenantId2SccTenantId.put(vccTenantId, sccTenantId);
            }
        }
        return sccTenantId;
    }
    
    public Long getVCCUserId(Long tenantId, Long sccUserId) {
        // The outer map is keyed by tenantId, and an empty inner map is added the first time a
        // tenant is seen. The user id itself is then cached inside that tenant's map.
        Map<Long, Long> userMap = sccUserId2vccUserId.get(tenantId);
        if (userMap == null) {
            userMap = new ConcurrentHashMap<Long, Long>();
            sccUserId2vccUserId.put(tenantId, userMap);
        }
        Long vccUserId = userMap.get(sccUserId);
        if (vccUserId == null) {
            vccUserId = Tenants.getVCCUserId(tenantId, sccUserId);
            if (vccUserId != null) {
                userMap.put(sccUserId, vccUserId);
            }
        }
        return vccUserId;
    }
    
    public Long getVCCCampaignId(Long tenantId, Long sccProfileId) {
        Map<Long, Long> campaignMap = sccProfileId2vccCampaignId.get(tenantId);
        if (campaignMap == null) {
            campaignMap = new ConcurrentHashMap<Long, Long>();
            sccProfileId2vccCampaignId.put(tenantId, campaignMap);
        }
        Long vccCampaignId = campaignMap.get(sccProfileId);
        if (vccCampaignId == null) {
            // The campaign lookup itself takes only the profile id. tenantId only chooses which
            // cache bucket the answer is stored in.
            vccCampaignId = Profiles.getFive9ProfileIdFromSCCId(sccProfileId);
            if (vccCampaignId != null) {
                campaignMap.put(sccProfileId, vccCampaignId);
            }
        }
        return vccCampaignId;
    }
    
    public Long getVCCSkillId(Long tenantId, Long sccGroupId) {
        Map<Long, Long> skillMap = sccGroupId2vccSkillId.get(tenantId);
        if (skillMap == null) {
            skillMap = new ConcurrentHashMap<Long, Long>();
            sccGroupId2vccSkillId.put(tenantId, skillMap);
        }
        Long vccSkillId = skillMap.get(sccGroupId);
        if (vccSkillId == null) {
            // Skill ids come from Tenants.getVCCGroupId, so an scc group id maps to a vcc skill
            // id. As in the other getters, null answers are not cached.
            vccSkillId = Tenants.getVCCGroupId(tenantId, sccGroupId);
            if (vccSkillId != null) {
                skillMap.put(sccGroupId, vccSkillId);
            }
        }
        return vccSkillId;
    }
}
