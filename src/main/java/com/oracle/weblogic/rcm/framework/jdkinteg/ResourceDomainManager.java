/*
 * Process-wide registry that files resource domain wrappers by partition name in two two-level
 * maps: one keyed by JDK ResourceType for domains whose attributes represent a JDK resource meter,
 * one keyed by attributes class name for domains representing timer tasks. One domain may be filed
 * in both maps, in one, or in neither. Add, update and delete act on the given partition and, when
 * system accounting is enabled, also on that partition's system context, using the domain
 * registered under the domain's name plus "-system". Lookups return null when the partition or key
 * is absent.
 */
package com.oracle.weblogic.rcm.framework.jdkinteg;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.ResourceDomainWrapperFactory;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.base.RCMResourceAttributes;

import java.util.HashMap;
import java.util.Map;

import javax.rcm.ResourceAttributes;

import jdk.management.resource.ResourceType;

/**
 * this is a singleton, and keeps per partition the {@link ResourceDomainWrapper}s
 * for {@link ResourceType}s (JDK Resources) and for Non-JDK Resources.
 *
 */
public class ResourceDomainManager {

    /**
     * Eager singleton, created when the class is initialised.
     */
    private static ResourceDomainManager INSTANCE = new ResourceDomainManager();

    /**
     * Partition name to (JDK resource type to domain); an inner map is created on the first store
     * for a partition and stays in place after deletes, even when empty.
     */
    private Map<String, Map<ResourceType, ResourceDomainWrapper>> fGlobalJDKResourcesResourceDomainMap = new HashMap<>();

    /**
     * Partition name to (attributes class name to domain); one domain per attributes class per
     * partition, with a later store replacing the earlier one.
     */
    private Map<String, Map<String, ResourceDomainWrapper>> fGlobalNonJDKResourcesResourceDomainMap = new HashMap<>();

    private ResourceDomainManager() {
    }

    public static ResourceDomainManager getInstance() {
        return INSTANCE;
    }

    /**
     * Adding and updating are the same operation: a domain replaces any one already stored under
     * the same key.
     */
    public void addResourceDomain(String partitionName, ResourceDomainWrapper domain) {
        updateResourceDomain(partitionName, domain);
    }

    public void updateResourceDomain(String partitionName, ResourceDomainWrapper domain) {

        //partition
        updateDomain(partitionName, domain);

        // E.g. partition "p1" with domain "cpu" also looks up "cpu-system" and files it under the
        // system context name from RCMHelper; if no such domain is registered with the factory,
        // only "p1" is updated.
        if (RCMHelper.SYSTEM_ACCOUNTING_ENABLED) {
            //partition-system
            String partitionSystemName = RCMHelper.getPartitionSystemContextName(partitionName);
            String partitionSystemDomainName = domain.getName() + "-system";

            ResourceDomainWrapper partitionSystemDomain = ResourceDomainWrapperFactory.lookup(partitionSystemDomainName);
            if (RCMHelper.isDebugEnabled()) {
                debug(partitionSystemName, "resource-domain-name [" + partitionSystemDomainName + "], resource-domain [" + partitionSystemDomain + "]");
            }
            if (partitionSystemDomain != null) {
                updateDomain(partitionSystemName, partitionSystemDomain);
            }
        }

    }

    private void updateDomain(String partitionName, ResourceDomainWrapper domain) {

        // Both steps cast the domain's attributes to RCMResourceAttributes, so a domain with any
        // other attributes type fails with ClassCastException.
        final boolean debugEnabled = RCMHelper.isDebugEnabled();

        //1.store this domain into fGlobalNonJDKResourcesResourceDomainMap (if applicable)

        if (((RCMResourceAttributes) domain.getResourceAttributes()).representsTimerTask()) {
            Map<String, ResourceDomainWrapper> partitionResourceDomains = fGlobalNonJDKResourcesResourceDomainMap.get(partitionName);
            if (partitionResourceDomains == null) {
                partitionResourceDomains = new HashMap<>();

                fGlobalNonJDKResourcesResourceDomainMap.put(partitionName, partitionResourceDomains);
            }

            if (debugEnabled) {
                debug(partitionName, "Adding/Updating ResourceDomainWrapper : " + domain.getName() + ", for Non-JDK Resource : " + domain.getResourceAttributes().getClass().getName());
            }

            // Keyed by the attributes' class name, matching how getResourceDomainForNonJDKResource
            // builds its key from the caller's attributes.
            partitionResourceDomains.put(domain.getResourceAttributes().getClass().getName(), domain);
        }

        //2.store this domain into fGlobalJDKResourcesResourceDomainMap (if applicable)

        if (((RCMResourceAttributes) domain.getResourceAttributes()).representsJDKRMResourceMeter()) {
            // The key is the ResourceType reported by the attributes; a second domain for the same
            // type replaces the first.
            ResourceType jdkResourceType = ((RCMResourceAttributes) domain.getResourceAttributes()).getJDKRMResourceType();
            Map<ResourceType, ResourceDomainWrapper> partitionResourceDomains = fGlobalJDKResourcesResourceDomainMap.get(partitionName);
            if (partitionResourceDomains == null) {
                partitionResourceDomains = new HashMap<>();
                fGlobalJDKResourcesResourceDomainMap.put(partitionName, partitionResourceDomains);
            }

            if (debugEnabled) {
                debug(partitionName, "Adding/Updating ResourceDomainWrapper : " + domain.getName() + ", for JDK ResourceType : " + jdkResourceType.getName());
            }

            partitionResourceDomains.put(jdkResourceType, domain);
        }


    }

    public void deleteResourceDomain(String partitionName, ResourceDomainWrapper domain) {

        // Mirrors updateResourceDomain: the partition's entries first, then the system context's.
        deleteDomain(partitionName, domain);

        if (RCMHelper.SYSTEM_ACCOUNTING_ENABLED) {
            //partition-system
            String partitionSystemName = RCMHelper.getPartitionSystemContextName(partitionName);
            String partitionSystemDomainName = domain.getName() + "-system";

            // The system domain is looked up again at delete time; if it is no longer registered
            // with the factory, the system context's entries are left as they are.
            ResourceDomainWrapper partitionSystemDomain = ResourceDomainWrapperFactory.lookup(partitionSystemDomainName);
            if (RCMHelper.isDebugEnabled()) {
                debug(partitionSystemName, "resource-domain-name [" + partitionSystemDomainName + "], resource-domain [" + partitionSystemDomain + "]");
            }
            if (partitionSystemDomain != null) {
                deleteDomain(partitionSystemName, partitionSystemDomain);
            }
        }
    }

    private void deleteDomain(String partitionName, ResourceDomainWrapper domain) {

        final boolean debugEnabled = RCMHelper.isDebugEnabled();

        //1.Delete this resource-domain from fGlobalNonJDKResourcesResourceDomainMap (if applicable)
        if (((RCMResourceAttributes) domain.getResourceAttributes()).representsTimerTask()) {
            Map<String, ResourceDomainWrapper> partitionResourceDomains = fGlobalNonJDKResourcesResourceDomainMap.get(partitionName);
            if (partitionResourceDomains == null) {
                return; //that is OK, nothing to delete
            }

            if (debugEnabled) {
                debug(partitionName, "Deleting ResourceDomainWrapper : " + domain.getName() + ", for Non-JDK Resource : " + domain.getResourceAttributes().getClass().getName());
            }

            // Removes whatever is stored under this class name, which may be a different domain
            // object than the one passed.
            partitionResourceDomains.remove(domain.getResourceAttributes().getClass().getName());
        }

        //2.Delete this resource-domain from fGlobalJDKResourcesResourceDomainMap (if applicable)
        if (((RCMResourceAttributes) domain.getResourceAttributes()).representsJDKRMResourceMeter()) {
            ResourceType jdkResourceType = ((RCMResourceAttributes) domain.getResourceAttributes()).getJDKRMResourceType();
            Map<ResourceType, ResourceDomainWrapper> partitionResourceDomains = fGlobalJDKResourcesResourceDomainMap.get(partitionName);
            if (partitionResourceDomains == null) {
                return; //this is OK, nothing to delete for the partition
            }

            if (debugEnabled) {
                debug(partitionName, "Deleting ResourceDomainWrapper : " + domain.getName() + ", for JDK ResourceType : " + jdkResourceType.getName());
            }

            // Likewise removes by type, regardless of which domain object is stored under it.
            partitionResourceDomains.remove(jdkResourceType);
        }
    }

    public ResourceDomainWrapper getResourceDomainForNonJDKResource(String partitionName, ResourceAttributes resAttr) {
        Map<String, ResourceDomainWrapper> partitionResourceDomains = fGlobalNonJDKResourcesResourceDomainMap.get(partitionName);
        if (partitionResourceDomains == null)
            return null;

        // Matching is by exact class name, so attributes of a subclass use a separate key.
        ResourceDomainWrapper resourceDomainWrapper = partitionResourceDomains.get(resAttr.getClass().getName());

        if (RCMHelper.isDebugEnabled()) {
            debug(partitionName, "Got ResourceDomainWrapper for Non-JDK Resource : " + resAttr.getClass().getName() + ", as : " + (resourceDomainWrapper == null ? "<null>" : resourceDomainWrapper.getName()));
        }
        return resourceDomainWrapper;
    }

    public ResourceDomainWrapper getResourceDomainForJDKResource(String partitionName, ResourceType resType) {
        Map<ResourceType, ResourceDomainWrapper> partitionResourceDomains = fGlobalJDKResourcesResourceDomainMap.get(partitionName);
        if (partitionResourceDomains == null)
            return null;

        ResourceDomainWrapper resourceDomainWrapper = partitionResourceDomains.get(resType);
        if (RCMHelper.isDebugEnabled()) {
            debug(partitionName, "Got ResourceDomainWrapper for JDK ResourceType : " + resType.getName() + ", as : " + (resourceDomainWrapper == null ? "<null>" : resourceDomainWrapper.getName()));
        }
        return resourceDomainWrapper;
    }

    /**
     * Returns the stored inner map itself, so changes made through it change the registry; null if
     * the partition never had a JDK domain.
     */
    public Map<ResourceType, ResourceDomainWrapper> getAllResourceDomainsForJDKResource(String partitionName) {
        return fGlobalJDKResourcesResourceDomainMap.get(partitionName);
    }

    /**
     * Same as above for the timer-task map.
     */
    public Map<String, ResourceDomainWrapper> getAllResourceDomainsForNonJDKResource(String partitionName) {
        return fGlobalNonJDKResourcesResourceDomainMap.get(partitionName);
    }

    private static void debug(String partitionName, String message) {
        // Prefixes each message with the class tag and partition name so log lines can be traced
        // per partition.
        RCMHelper.debug("[ResourceDomainManager]::[PartitionName = " + partitionName + "]::" + message);
    }
}
