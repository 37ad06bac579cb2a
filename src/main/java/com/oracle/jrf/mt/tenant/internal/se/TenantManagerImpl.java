/*
 * Resolves tenant contexts by reading the tenant and service configuration held in the lifecycle
 * config. postConstruct must run first: it fetches the LifecycleManager and the Tenants mapping
 * through the HK2 ServiceLocator, and every lookup reads those two fields. Lookups go by tenant id
 * plus service name, by service UUID, or by PDB id. Each one scans or queries the mapping, copies
 * the tenant, service, environment, top-level directory and PDB data into a new TenantContextImpl,
 * and returns null when a piece is missing. The partition lookups and getTenantForPDB always
 * return null.
 */
package com.oracle.jrf.mt.tenant.internal.se;

import com.oracle.jrf.mt.tenant.internal.LogUtils;
import com.oracle.jrf.mt.tenant.internal.PDBInfoImpl;
import com.oracle.jrf.mt.tenant.internal.TenantContextImpl;
import com.oracle.jrf.mt.tenant.runtime.TenantContext;
import com.oracle.jrf.mt.tenant.runtime.TenantManager;
import com.oracle.jrf.mt.tenant.runtime.internal.TenantManagerImplHelper;
import com.oracle.weblogic.lifecycle.LifecycleManager;
import com.oracle.weblogic.lifecycle.config.LifecycleConfig;
import com.oracle.weblogic.lifecycle.config.PDB;
import com.oracle.weblogic.lifecycle.config.Tenant;
import com.oracle.weblogic.lifecycle.config.Tenants;
import com.oracle.weblogic.lifecycle.core.LifecycleConfigFactory;
import com.oracle.weblogic.lifecycle.core.LifecycleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.glassfish.hk2.api.PostConstruct;
import org.glassfish.hk2.api.ServiceLocator;
import org.jvnet.hk2.annotations.Service;

/**
 * Service that uses the lifecycle tenant config to resolve tenant contexts
 * for tenants, services and PDBs.
 */
@Service(name = "se")
public class TenantManagerImpl implements TenantManager, PostConstruct {


    /**
     * Injected by HK2 before postConstruct runs; the only source for the lifecycle services.
     */
    @Inject
    private ServiceLocator locator;


    /**
     * Assigned in postConstruct. While it is null, getContext and getTenantContext(UUID) return
     * null before doing any other work.
     */
    LifecycleManager lifecycleManager;
    /**
     * Set only when both the config factory and its LifecycleConfig are present. Otherwise it
     * stays null, and the tenant context lookups return null.
     */
    private Tenants tenantMapping;

    /**
     * GLOBAL_ID is the tenant id that getContext maps to the global context without reading the
     * mapping.
     */
    public static final String GLOBAL_NAME = "GLOBAL";
    public static final String GLOBAL_ID = "0";

    private LifecycleConfig lifecycleConfig;



    /**
     * Looks up the LifecycleManager and LifecycleConfigFactory and loads the
     * tenant mapping from the lifecycle config, if available.
     */
    public void postConstruct() {
        LifecycleConfigFactory lifecycleConfigFactory=null;

        try {
            // If the second lookup throws, lifecycleManager may already be set while tenantMapping
            // stays null, so id-based lookups still pass the manager check and then return null.
            lifecycleManager = locator.getService(LifecycleManager.class);
            lifecycleConfigFactory= locator.getService(LifecycleConfigFactory.class);
        } catch (Exception ex) {
            if(LifecycleUtils.isDebugEnabled())
                LifecycleUtils.debug("TenantManagerImpl SE:Unable to initialize lifecycleManager and/or lifecycleConfigFactory in TenantManager",ex);
            return;
        }

        // A missing factory or config is only logged. Initialization continues without a mapping
        // instead of failing.
        if(lifecycleConfigFactory==null){
            if(LifecycleUtils.isDebugEnabled())
                LifecycleUtils.debug("TenantManagerImpl SE:lifecycleConfigFactory is Null");
        }else {
            // getLifecycleConfig is called once to test for null and again to read the tenants.
            if(lifecycleConfigFactory.getLifecycleConfig()==null){
                if(LifecycleUtils.isDebugEnabled())
                    LifecycleUtils.debug("TenantManagerImpl SE:lifecycleConfigFactory.getLifecycleConfig is Null");
            }else
                tenantMapping = lifecycleConfigFactory.getLifecycleConfig().getTenants();
        }
    }

    @Override
    public TenantContext getTenant(final String tenantID,final String serviceName,final String serviceType) {
        if(LifecycleUtils.isDebugEnabled())
            LifecycleUtils.debug("TenantManagerImpl SE:getTenant tenantID="+tenantID+", serviceName="+serviceName +" ,serviceType="+serviceType);
       // The tenant, service name and type are passed through unchanged; getContext does all
       // checks.
       return getContext(tenantID,serviceName,serviceType);
    }

    public TenantContext getContext(String tenantId,String serviceName, String serviceType) {
        if(LifecycleUtils.isDebugEnabled())
            LifecycleUtils.debug("TenantManagerImpl SE:getContext tenantID="+tenantId+", serviceName="+serviceName +" ,serviceType="+serviceType);
        // The checks run in a fixed order: manager, tenant id, global id, service fields, mapping.
        // For example, tenantId "0" returns the global context even when serviceName is null and
        // no mapping was loaded.
        if (lifecycleManager == null) {
            if(LifecycleUtils.isDebugEnabled())
             LifecycleUtils.debug("TenantManagerImpl SE:getContext lifecycleManager is NULL");
            return null;
        }

       // A null or empty tenantId returns null rather than throwing, unlike the UUID lookups,
       // which use validate.
       if( ! ok(tenantId))
           return null;

        if(tenantId.equals(GLOBAL_ID)){
            if(LifecycleUtils.isDebugEnabled())
                LifecycleUtils.debug("TenantManagerImpl SE:returning Global Tenant Context");
            return   TenantContextImpl.getGlobalContextUUID();
        }
        else {
            // The service name and type are required only for non-global tenants.
            if (!(ok(serviceName) && ok(serviceType))) { // validating for NPE
                if(LifecycleUtils.isDebugEnabled())
                   LifecycleUtils.debug("TenantManagerImpl SE:serviceName or serviceType is Null "+"serviceName"+serviceName+" ,serviceType="+serviceType);
                return null;
            }

            if (this.tenantMapping == null) {
                if(LifecycleUtils.isDebugEnabled())
                   LifecycleUtils.debug("TenantManagerImpl SE:tenantMapping is Null");
                return null;
            }
            TenantContextImpl tenantContext=null;
            Tenant tenantConfig = null;
            // Linear scan by exact id; the first tenant with a matching id wins.
            for (Tenant t : this.tenantMapping.getTenants()) {
                if (t.getId().equals(tenantId)) {
                    tenantConfig = t;
                    break;
                }
            }
            // When no tenant matches, tenantContext stays null, is logged, and null is returned.
            if (tenantConfig != null) {
                tenantContext = new TenantContextImpl(tenantConfig.getName(), tenantConfig.getId());

                com.oracle.weblogic.lifecycle.config.Service service = null;
                // The service is matched by name only, within the matched tenant; serviceType is
                // not compared against the config.
                for (com.oracle.weblogic.lifecycle.config.Service s : tenantConfig.getServices()) {
                    if (s.getName().equals(serviceName)) {
                        service = s;
                        break;
                    }
                }
                if (service == null) {
                    if(LifecycleUtils.isDebugEnabled())
                       LifecycleUtils.debug("TenantManagerImpl SE:service is Null ");
                    return null;
                }

                tenantContext.setServiceName(service.getName());
                tenantContext.setServiceType(service.getServiceType());

                // The environment is resolved by the service's environment reference name and
                // stored as returned.
                String envName = service.getEnvironmentRef();
                com.oracle.weblogic.lifecycle.Environment env = lifecycleManager.getEnvironment(envName);
                tenantContext.setEnvironment(env);

                tenantContext.setTopLevelDir(getTLD(service, tenantConfig));
                // This path never sets a service UUID or PDB on the context; those are set only by
                // the UUID and PDB lookups.
                tenantContext.setTwoTask(service.getTwoTask());
            }
            if(LifecycleUtils.isDebugEnabled())
             LogUtils.printTenantContext(tenantContext);
            return tenantContext;
        }

    }

    /**
     * Package-private String overload. validate throws IllegalArgumentException for null or empty
     * input, and UUID.fromString throws the same exception for a malformed string, both before the
     * manager check in the UUID overload.
     */
    TenantContext getTenantContext(String serviceUUID) {
        if(LifecycleUtils.isDebugEnabled())
            LifecycleUtils.debug("TenantManagerImpl SE:getTenantContext serviceUUID="+serviceUUID);
        validate(serviceUUID, "serviceUUID");

        return getTenantContext(UUID.fromString(serviceUUID));
    }

    @Override
    public TenantContext getTenantContext(UUID serviceUUID) {
        if(LifecycleUtils.isDebugEnabled())
          LifecycleUtils.debug("TenantManagerImpl SE:getTenantContext serviceUUID="+serviceUUID);

        // This check comes before validate, so a null UUID returns null instead of throwing when
        // no manager was found.
        if (lifecycleManager == null) {
            if(LifecycleUtils.isDebugEnabled())
              LifecycleUtils.debug("TenantManagerImpl SE:getTenantContext lifecycleManager is NULL=");
            return null;
        }

        validate(serviceUUID, "serviceUUID");
        // The global UUID short-circuits without touching the mapping.
        if (serviceUUID.equals(TenantContext.GLOBAL_UUID)) {
            if(LifecycleUtils.isDebugEnabled())
               LifecycleUtils.debug("TenantManagerImpl SE:getTenantContext returning global tenant context");
            return TenantContextImpl.getGlobalContextUUID();
        }

        // getService returns null both for an unknown id and when no mapping was loaded.
        com.oracle.weblogic.lifecycle.config.Service service = getService(serviceUUID);

        if (service == null) {
            if(LifecycleUtils.isDebugEnabled())
              LifecycleUtils.debug("TenantManagerImpl SE:getTenantContext Service for Id=" + serviceUUID +" was not found. Returning global tenant context");
            return null;
        }

        // The owning tenant is reached through the service's config parent, not by scanning the
        // tenant list.
        Tenant tenant= service.getParent(Tenant.class);

        // Create the TenantContextImpl from the tenant the service is associated with
        if (tenant == null) {
            if(LifecycleUtils.isDebugEnabled())
               LifecycleUtils.debug("TenantManagerImpl SE:getTenantContext Service for Id=" + serviceUUID +" exists but no parent Tenant found.");
            return null;
        }

        // The tenant id may not be a UUID; the context then has the string id and no tenant UUID.
        TenantContextImpl tci = new TenantContextImpl(tenant.getName(), tenant.getId());
        // Set the service part of the TenantContextImpl
        tci.setServiceName(service.getName());
        tci.setServiceType(service.getServiceType());
        String identityDomain = service.getIdentityDomain();
        // Identity domain is copied only when present, so the context keeps whatever default it
        // had otherwise.
        if(null != identityDomain)
            tci.setIdentityDomain(identityDomain);
        // The caller's UUID is stored directly, since it has already matched this service's id.
        tci.setServiceUUID(serviceUUID);

        tci.setTopLevelDir(getTLD(service, tenant));


        String envName = service.getEnvironmentRef();
        com.oracle.weblogic.lifecycle.Environment env = lifecycleManager.getEnvironment(envName);
        tci.setEnvironment(env);


        PDB pdb = service.getPdb();
        // PDB details are attached only when the service has one; the PDB id comes from the
        // config.
        if(pdb !=null){
            PDBInfoImpl pdbInfo= new PDBInfoImpl(pdb.getName(), pdb.getId());
            pdbInfo.setCreationDate(pdb.getCreatedOnDate());
            tci.setPDB(pdbInfo);
        }

        if(LifecycleUtils.isDebugEnabled())
         LogUtils.printTenantContext(tci);

        return tci;

    }

    /**
     * Partition-based lookups always return null here; only the argument is logged.
     */
    public TenantContext getTenantForPartition(String partitionId) {
        if(LifecycleUtils.isDebugEnabled())
           LifecycleUtils.debug("TenantManagerImpl SE:getTenantForPartition partitionId=" + partitionId + ". Returning NULL tenant context.");
        return null;
    }

    public TenantContext getTenantContextForPartition(String partitionId) {
        if(LifecycleUtils.isDebugEnabled())
            LifecycleUtils.debug("TenantManagerImpl SE:getTenantContextForPartition partitionId=" + partitionId + ". Returning NULL tenant context.");
        return null;
    }

    /**
     * Always returns null; getTenantContextForPDB is the lookup that actually searches PDBs.
     */
    public TenantContext getTenantForPDB(String pdbId) {
        if(LifecycleUtils.isDebugEnabled())
            LifecycleUtils.debug("TenantManagerImpl SE:getTenantForPDB pdbId=" + pdbId + ". Returning NULL tenant context.");
        return null;
    }

    /**
     * Unlike getContext, a null or empty pdbId throws IllegalArgumentException instead of
     * returning null.
     */
    public TenantContext getTenantContextForPDB(String pdbId) {
        // validate the input

        if (pdbId == null || pdbId.isEmpty())
            throw new IllegalArgumentException("TenantManagerImpl SE:getTenantContextForPDB Invalid pdbId: pbd cannot be null or empty");

        if(LifecycleUtils.isDebugEnabled())
         LifecycleUtils.debug("TenantManagerImpl SE:getTenantContextForPDB pdbId=" + pdbId);
        TenantContextImpl tenantContext=null;

        Tenant tenantConfig = null;
        com.oracle.weblogic.lifecycle.config.Service service = null;
        // Without a tenant mapping no PDB is found
        if (this.tenantMapping == null)
            return tenantContext;
        // Get the tenant, service given a PDB ID
        for (Tenant t : this.tenantMapping.getTenants()) {
            // Every service of every tenant is checked. The break leaves only the inner loop, so
            // scanning continues through the remaining tenants.
            for(com.oracle.weblogic.lifecycle.config.Service s : t.getServices())
            {
                PDB pdb = s.getPdb();
                if (pdb != null)
                {
                    // Services without a PDB are skipped; the match is on the PDB's id string.
                    if(pdbId.equals(pdb.getId()))
                    {
                        tenantConfig = t;
                        service = s;
                        break;
                    }
                }
            }
        }

        // Put together and return the TenantContext
        if (tenantConfig != null && service != null) {

            // the tenant id may not be a UUID
            try {
                // The UUID constructor is tried first. A tenant id such as "t1" makes fromString
                // throw, and the string-id constructor is used instead.
                tenantContext = new TenantContextImpl(tenantConfig.getName(), UUID.fromString(tenantConfig.getId()));
            } catch (IllegalArgumentException iae) {
                tenantContext = new TenantContextImpl(tenantConfig.getName(), tenantConfig.getId());
            }



            tenantContext.setServiceName(service.getName());
            tenantContext.setServiceType(service.getServiceType());

            // try and parse the service ID as a UUID, if it is not then do not set it
            if(service.getId() != null)
            {
                // A service id that is not a UUID is only logged, so the context has no service
                // UUID rather than the lookup failing.
                try {
                    tenantContext.setServiceUUID(UUID.fromString(service.getId()));
                } catch (IllegalArgumentException iae) {
                    if(LifecycleUtils.isDebugEnabled())
                      LifecycleUtils.debug("TenantManagerImpl SE:The service id " + service.getId() +  " is not a UUID, not setting on TenantContext");
                }
            }


            PDB pdb = service.getPdb();
            if(pdb != null)
            {
                // pdbId equals this PDB's id because it was the match condition, so passing the
                // argument gives the same value.
                PDBInfoImpl pdbInfo = new PDBInfoImpl(service.getPdb().getName(), pdbId);
                pdbInfo.setCreationDate(service.getPdb().getCreatedOnDate());
                tenantContext.setPDB(pdbInfo);
            }

            // Top-level directory and two-task come from the matched service, as in getContext.
            tenantContext.setTopLevelDir(getTLD(service, tenantConfig));

            tenantContext.setTwoTask(service.getTwoTask());

            // The environment is looked up by the service's reference name through
            // lifecycleManager.
            com.oracle.weblogic.lifecycle.Environment env = lifecycleManager.getEnvironment(service.getEnvironmentRef());
            tenantContext.setEnvironment(env);
        }

        if(LifecycleUtils.isDebugEnabled())
            LogUtils.printTenantContext(tenantContext);

        return tenantContext;
    }

    /**
     * Collects the service UUIDs of all tenants into one list, in tenant order, by resolving each
     * tenant again by id.
     */
    public List<UUID> getServices() {
        List<UUID> allServiceUUIDs = new ArrayList<UUID>();
        List<Tenant> tenants = tenantMapping.getTenants();
        for (Tenant t : tenants) {
            allServiceUUIDs.addAll(getServiceUUIDs(t.getId()));

        }
        if(LifecycleUtils.isDebugEnabled())
            LifecycleUtils.debug("TenantManagerImpl SE:getServices="+allServiceUUIDs.toString());

        return allServiceUUIDs;
    }

    /**
     * The tenant's UUID string is used as the config tenant id. When the tenant has no UUID, an
     * empty list is returned.
     */
    public List<UUID> getServices(com.oracle.jrf.mt.tenant.Tenant tenant) {

        List<UUID> serviceUUIDs = new ArrayList<UUID>();

        // validate throws on a null tenant before its UUID is read.
        validate(tenant, "tenant");
        UUID tenantUUID = tenant.getTenantUUID();
        if (tenantUUID != null) {
            serviceUUIDs = getServiceUUIDs(tenantUUID.toString());
        }
        if(LifecycleUtils.isDebugEnabled())
           LifecycleUtils.debug("TenantManagerImpl SE:getServices  tenant="+tenant.getTenantUUID() + " Service List="+serviceUUIDs.toString());
        return serviceUUIDs;
    }

    private com.oracle.weblogic.lifecycle.config.Service getService(UUID serviceUUID){

        // The service is found by the string form of the UUID; without a mapping the result is
        // null.
        com.oracle.weblogic.lifecycle.config.Service serviceConfig =
            tenantMapping == null ? null : tenantMapping.getServiceById(serviceUUID.toString());
        if(LifecycleUtils.isDebugEnabled())
          LifecycleUtils.debug("TenantManagerImpl SE:getService  serviceUUID="+serviceUUID + " serviceConfig="+serviceConfig);

        return serviceConfig;
    }

    /**
     * Each service id is parsed with UUID.fromString, which throws IllegalArgumentException when a
     * service id is not in UUID form.
     */
    private List<UUID> getServiceUUIDs(String tenantId) {
        List<UUID> serviceUUIDs = new ArrayList<UUID>();
        // A null tenant id yields an empty list without touching the mapping.
        if(tenantId != null) {
            Tenant tenantConfig = tenantMapping.getTenant(tenantId);
            for(com.oracle.weblogic.lifecycle.config.Service s: tenantConfig.getServices()) {

                serviceUUIDs.add(UUID.fromString(s.getId()));
            }
        }
        if(LifecycleUtils.isDebugEnabled())
          LifecycleUtils.debug("TenantManagerImpl SE:getServiceUUIDs  tenantId="+tenantId + " serviceUUIDs="+serviceUUIDs.toString());
        return serviceUUIDs;
    }

    public List<com.oracle.jrf.mt.tenant.Tenant> getTenants() {

        // Conversion of the mapping into public Tenant objects is handled by the helper.
        return TenantManagerImplHelper.getTenants(tenantMapping);
    }

    /**
     * True only for a non-null string with at least one character.
     */
    private boolean ok(final String s) {
        return (s != null && s.length() > 0);
    }

    /**
     * Throws IllegalArgumentException naming the argument for null, and for an empty string when
     * the value is a String; other types pass once non-null.
     */
    private void validate(Object arg, String argName) {
        if (arg == null) {
            throw new IllegalArgumentException("Invalid " + argName + ": null");
        }
        if (arg instanceof String && ((String) arg).isEmpty()) {
            throw new IllegalArgumentException("Invalid " + argName + ": empty string");
        }
    }

    /**
     * Returns the service's top-level directory; the tenant argument is not read.
     */
    private String getTLD(com.oracle.weblogic.lifecycle.config.Service service, Tenant tenant){
        return service.getTopLevelDir();
    }
}
