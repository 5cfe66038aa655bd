/*
 * Draws five Arcane items through built-in item renderers. Plain items draw one mesh; the jar and
 * the chocolate plinth also draw a miniature of the stored entity or player, scaled to fit inside.
 * Each miniature and its measured bounds are built once per visual key and kept in an
 * access-ordered cache of 64 entries. A resource reload or a change of client world drops every
 * cache. Bounds come from feeding render output into a vertex sink that only records positions,
 * and they drive both the in-jar fit and the GUI framing.
 */
package dev.bigbang.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.ArcaneItems;
import dev.bigbang.BigBangMod;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2484;
import net.minecraft.class_2487;
import net.minecraft.class_2512;
import net.minecraft.class_277;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5598;
import net.minecraft.class_745;
import net.minecraft.class_757;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_836;
import net.minecraft.class_897;

import org.joml.Matrix4f;

/** Renders decoded BBMesh models as Minecraft item models. */
public final class ArcaneItemRenderer
{
   /** Number of preview entities that failed safe construction or rendering. */
   public static int previewFailures;

   /** Number of distinct preview entries built in this world. */
   public static int renderedPreviews;

   /** Number of collectible miniatures drawn outside the GUI. */
   public static int previewDraws;

   /**
    * Incremented once per measure() call, so it counts entity previews whose geometry bounds were
    * computed.
    */
   public static int measuredPreviews;
   /**
    * Incremented on every fit() call; previewFitViolations counts the calls whose bounds were
    * invalid or whose scaled radius or height exceeded the container limits.
    */
   public static int previewFitChecks;
   public static int previewFitViolations;
   /**
    * Same pair for frameGui(): every framing is checked, and invalid bounds or a scaled extent
    * larger than the target size count as a violation.
    */
   public static int guiFrameChecks;
   public static int guiFrameViolations;

   /**
    * entity is null for plain player-head previews, where only the measured bounds are cached.
    */
   private record Preview(class_1297 entity, Bounds bounds) {}

   /**
    * Access order is on, so get() refreshes an entry and the 65th insert evicts the least recently
    * used one.
    */
   private static final int PREVIEW_CACHE_MAX=64;
   private static final Map<String, Preview> PREVIEWS = new LinkedHashMap<String, Preview>(64,.75F,true)
   {
      @Override protected boolean removeEldestEntry(Map.Entry<String,Preview> eldest)
      {
         return size()>PREVIEW_CACHE_MAX;
      }
   };
   /**
    * Shell bounds per mesh name after the GUI rotation, read lazily from the mesh file by
    * meshGuiBounds().
    */
   private static final Map<String, Bounds> GUI_SHELL_BOUNDS = new HashMap<>();
   /**
    * Fields skipped by visualKey(), so entities that differ only in position, motion, health and
    * the like share one cached preview.
    */
   private static final Set<String> NON_VISUAL_NBT = Set.of(
      "UUID", "Pos", "Motion", "Rotation", "FallDistance", "OnGround", "Air", "Fire",
      "PortalCooldown", "Dimension", "Health", "HurtTime", "HurtByTimestamp", "DeathTime",
      "Attributes", "Brain", "Leash", "PersistenceRequired", "CustomName",
      "CustomNameVisible", "SleepingX", "SleepingY", "SleepingZ");

   /**
    * Built on the first plain player-head render and dropped by clearPreviews().
    */
   private static Map<class_2484.class_2485, class_5598> skullModels;
   /**
    * World the caches belong to, compared by identity against the client's current world on each
    * render.
    */
   private static Object previewWorld;
   private static final class_277 RESET = new class_277();
   /**
    * Translucent layer for the jar walls: culling is off so both faces draw, depth is tested but
    * not written so the contents stay visible, and teardown restores depth writes, culling and
    * blending.
    */
   private static final class_1921 GLASS = new class_1921("arcane_jar_glass", class_290.field_1576,
      class_293.class_5596.field_27382, 1024, false, true, () -> {
         RenderSystem.setShader(class_757::method_34540);
         RenderSystem.enableBlend();
         RenderSystem.blendFuncSeparate(770, 771, 1, 771);
         RenderSystem.disableCull();
         RenderSystem.enableDepthTest();
         RenderSystem.depthMask(false);
      }, () -> {
         RenderSystem.depthMask(true);
         RenderSystem.enableCull();
         RenderSystem.disableBlend();
      }) {};

   private ArcaneItemRenderer() {}

   /** Registers item renderers and resource-reload invalidation for all Arcane miniatures. */
   public static void initialize()
   {
      // The mesh and chocolate material are set up before any renderer can run; the reload
      // listener stops stale entities or bounds from surviving a resource reload.
      ArcaneMesh.initialize();
      ArcaneChocolateMaterial.initialize();
      ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener()
      {
         @Override public class_2960 getFabricId(){return BigBangMod.id("arcane_entity_previews");}
         @Override public void method_14491(class_3300 resourceManager){clearPreviews();}
      });
      // Each item maps to a fixed mesh name; the last lambda argument is not passed on.
      BuiltinItemRendererRegistry.INSTANCE.register(ArcaneItems.GALACTIC_DONUTS,
         (s, mode, m, c, l, o) -> render(s, "galactic_donuts", mode, m, c, l));
      BuiltinItemRendererRegistry.INSTANCE.register(ArcaneItems.MAFUBA,
         (s, mode, m, c, l, o) -> render(s, "evil_containment_wave", mode, m, c, l));
      BuiltinItemRendererRegistry.INSTANCE.register(ArcaneItems.CANDY_BEAM,
         (s, mode, m, c, l, o) -> render(s, "candy_beam", mode, m, c, l));
      BuiltinItemRendererRegistry.INSTANCE.register(ArcaneItems.CAPTURED_MOB,
         (s, mode, m, c, l, o) -> render(s, "captured_mob_jar", mode, m, c, l));
      BuiltinItemRendererRegistry.INSTANCE.register(ArcaneItems.CHOCOLATE_FIGURE,
         (s, mode, m, c, l, o) -> render(s, "chocolate_plinth", mode, m, c, l));
   }

   /** Clears cached live miniatures so the next frame rebuilds them safely. */
   public static void clearPreviews()
   {
      // Nulling previewWorld makes the next render see a world mismatch and take ownership of the
      // caches again.
      PREVIEWS.clear();GUI_SHELL_BOUNDS.clear();ArcaneCollectiblePortraits.clear();previewWorld=null;skullModels=null;
   }

   /** Resets the preview diagnostic counters. */
   public static void resetPreviewMetrics()
   {
      // Chained assignment sets all eight counters to zero.
      previewFailures=renderedPreviews=previewDraws=measuredPreviews=previewFitChecks=
         previewFitViolations=guiFrameChecks=guiFrameViolations=0;
   }

   /** Renders the captured mob jar at the given scale. */
   public static void renderJar(class_4587 m,float time,float scale){renderJar(m,time,scale,0F);}

   /** Renders the jar with its lid lifted and tilted by the opening progress. */
   public static void renderJar(class_4587 m,float time,float scale,float open)
   {
      // Pushed, scaled and raised by 0.305; the finally block pops and resets even if a draw
      // throws.
      m.method_22903();
      m.method_22905(scale, scale, scale);
      m.method_22904(0,.305D,0);
      RenderSystem.enableDepthTest();
      RenderSystem.depthMask(true);
      RenderSystem.disableBlend();
      RenderSystem.disableCull();
      try
      {
         ArcaneMesh.draw("captured_mob_jar_body",m,time);
         m.method_22903();
         // Lift is clamped to [0,1] of 0.22 units, but the tilt uses open unclamped: open=0.5
         // lifts 0.11 and tilts 4 degrees.
         m.method_22904(0,Math.max(0F,Math.min(1F,open))*.22D,0);
         m.method_22907(class_7833.field_40718.rotationDegrees(open*8F));
         ArcaneMesh.draw("captured_mob_jar_lid",m,time);
         m.method_22909();
      }
      finally
      {
         // Pops the outer push; reset() then restores shared render state for later draws.
         m.method_22909();
         reset();
      }
   }

   private static void render(class_1799 stack, String mesh, class_811 mode,
      class_4587 m, class_4597 c, int light)
   {
      // Only the jar and the plinth hold a miniature; chocolate also drops the glass and changes
      // material and fit limits.
      boolean collectible=mesh.equals("captured_mob_jar")||mesh.equals("chocolate_plinth");
      boolean chocolate=mesh.equals("chocolate_plinth");
      boolean gui=mode==class_811.field_4317;
      class_310 mc=class_310.method_1551();
      // A new or unloaded world makes every cached entity stale, so caches are cleared before use.
      if(previewWorld!=mc.field_1687){clearPreviews();previewWorld=mc.field_1687;}
      // The portrait path needs the relic shader, plus the chocolate shader for the plinth;
      // otherwise the collectible falls through to direct drawing below.
      if(gui&&collectible&&RefinedRelicMaterial.shader!=null&&(!chocolate||ArcaneChocolateMaterial.shader!=null))
      {
         m.method_22903();
         m.method_22904(.5D,.5D,.5D);
         try
         {
            class_2487 data=stack.method_7941("Arcane");
            // For non-chocolate players the skin layer is appended to the key, so a changed skin
            // yields a new portrait.
            String key=mesh+":"+visualKey(data);
            if(data!=null&&data.method_10558("Kind").equals("player")&&!chocolate)
               key+=":"+class_836.method_3578(
                  class_2484.class_2486.field_11510,class_2512.method_10683(data.method_10562("SkullOwner")));
            // The portrait scene uses a fresh pose stack, the client's own buffer source and time
            // 0, so it is static and independent of the caller's transform.
            ArcaneCollectiblePortraits.render(key,m,c,()->{
               class_4587 scene=new class_4587();
               frameGui(stack,mesh,chocolate,true,scene);
               drawCollectible(stack,mesh,chocolate,scene,mc.method_22940().method_23000(),light,0F);
            });
         }
         finally{m.method_22909();}
         return;
      }
      // Flushes pending buffered geometry before this item changes render state.
      if(c instanceof class_4597.class_4598 i)
         i.method_22993();
      // Time in seconds: world time 200 with partial tick 0.5 gives (200+0.5)/20 = 10.025; with no
      // world it stays 0.
      float time=mc.field_1687==null?0F:(mc.field_1687.method_8510()+mc.method_1488())/20F;
      m.method_22903();
      m.method_22904(.5,.5,.5);
      // GUI framing replaces the tilt and sway used elsewhere.
      if(gui)frameGui(stack,mesh,chocolate,collectible,m);
      else
      {
         m.method_22907(class_7833.field_40714.rotationDegrees(-8F));
         // Sways by up to 2 degrees with a period of 2π/0.45, about 14 seconds.
         m.method_22907(class_7833.field_40716.rotationDegrees((float)Math.sin(time*.45D)*2F));
         // In these two modes the model shifts 0.05 sideways in opposite directions, rises 0.075
         // and shrinks to 82%.
         if(mode==class_811.field_4322||mode==class_811.field_4321)
         {m.method_22904(mode==class_811.field_4321?.05D:-.05D,.075D,0);m.method_22905(.82F,.82F,.82F);}
      }
      try
      {
         if(collectible)drawCollectible(stack,mesh,chocolate,m,c,light,time);
         else
         {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            RenderSystem.disableCull();
            ArcaneMesh.draw(mesh,m,time);
         }
      }
      finally
      {
         m.method_22909();
         reset();
      }
   }

   /**
    * Shared by measuring and drawing, so the measured GUI bounds match what is shown.
    */
   private static void guiRotation(class_4587 m)
   {
      m.method_22907(class_7833.field_40714.rotationDegrees(8F));
      m.method_22907(class_7833.field_40716.rotationDegrees(-25F));
   }
   /** Measures the GUI mesh and miniature, then fits their union into the GUI frame. */
   private static void frameGui(class_1799 stack,String mesh,boolean chocolate,boolean collectible,class_4587 m)
   {
      // Starts from the shell bounds and widens them by the miniature drawn under the same GUI
      // rotation.
      Bounds projected=new Bounds();
      projected.include(GUI_SHELL_BOUNDS.computeIfAbsent(mesh,ArcaneItemRenderer::meshGuiBounds));
      class_2487 data=stack.method_7941("Arcane");
      if(collectible&&data!=null)
      {
         class_4587 pose=new class_4587();guiRotation(pose);
         // Every layer the miniature asks for resolves to the projected bounds, so this pass only
         // measures and draws nothing.
         miniature(data,chocolate,pose,c->projected,15728880,true);
      }
      float size=collectible?.88F:1.2F;
      float extent=(float)Math.max(projected.x1-projected.x0,projected.y1-projected.y0);
      // An extent of 1.1 for a collectible gives scale 0.88/1.1 = 0.8; the 0.01 floor keeps empty
      // bounds from dividing by zero.
      float scale=size/Math.max(.01F,extent);
      guiFrameChecks++;
      // The midpoint term compares (x0+x1)/2 with centerX(), which are equal for valid bounds, so
      // in practice this flags invalid bounds or an oversized extent.
      if(!projected.valid()||Math.abs((projected.x0+projected.x1)*.5D-projected.centerX())*scale>1e-5D||extent*scale>size+1e-5D)guiFrameViolations++;
      // Centres the union on x and y only; depth is left as is.
      m.method_22905(scale,scale,scale);m.method_22904(-projected.centerX(),-(projected.y0+projected.y1)*.5D,0D);
      guiRotation(m);
      BigBangMod.LOGGER.info("ARCANE GUI FIT: {} projectedXY=[{}, {}]..[{}, {}] scale={}",
         mesh,projected.x0,projected.y0,projected.x1,projected.y1,scale);
   }

   /**
    * Rejects a file whose header int doesn't match, or whose vertex count isn't a multiple of 3
    * between 3 and 300,000.
    */
   private static Bounds meshGuiBounds(String mesh)
   {
      Bounds bounds=new Bounds();
      class_4587 pose=new class_4587();guiRotation(pose);
      try(DataInputStream in=new DataInputStream(new BufferedInputStream(
         class_310.method_1551().method_1478().method_14486(BigBangMod.id("models/arcane/"+mesh+".bbm")).orElseThrow().method_14482(),65_536)))
      {
         if(in.readInt()!=0x42424d31)throw new IOException("Invalid mesh");
         int count=in.readInt();if(count<3||count>300_000||count%3!=0)throw new IOException("Invalid vertices");
         // Each vertex record is one skipped int, three position floats that are transformed and
         // recorded, and eight skipped floats: 48 bytes in total.
         for(int i=0;i<count;i++){in.readInt();
            float x=in.readFloat(),y=in.readFloat(),z=in.readFloat();
            bounds.method_22918(pose.method_23760().method_23761(),x,y,z);for(int j=0;j<8;j++)in.readFloat();}
         bounds.finish();return bounds;
      }
      catch(IOException failure){throw new IllegalStateException("Cannot frame Arcane mesh "+mesh,failure);}
   }
   /**
    * Shell, then contents, then a flush, and only then the jar's translucent glass with its own
    * flush, so the glass is drawn over the finished opaque contents.
    */
   private static void drawCollectible(class_1799 stack,String mesh,boolean chocolate,class_4587 m,
      class_4597 c,int light,float time)
   {
      try
      {
         RenderSystem.enableDepthTest();
         RenderSystem.depthMask(true);
         RenderSystem.disableBlend();
         RenderSystem.disableCull();
         ArcaneMesh.draw(mesh,m,time);
         class_2487 data=stack.method_7941("Arcane");
         if(data!=null)miniature(data,chocolate,m,c,light,false);
         if(c instanceof class_4597.class_4598 i)i.method_22993();
         if(!chocolate){glass(m,c);if(c instanceof class_4597.class_4598 i2)i2.method_22993();}
      }
      finally{reset();}
   }

   /**
    * Builds a stable cache key: a sorted field order makes the key independent of NBT insertion
    * order. A sheep with only Color and Health gives "<type>:false|Color=<value>".
    */
   static String visualKey(class_2487 data)
   {
      if(data==null)return"empty";
      if(data.method_10558("Kind").equals("player"))return"player:"+data.method_10562("SkullOwner");
      class_2487 source=data.method_10562("Entity");
      // Whether SleepingX is present still enters the key, even though its value is excluded.
      StringBuilder key=new StringBuilder(data.method_10558("EntityType")).append(':').append(source.method_10545("SleepingX"));
      for(String field:new TreeSet<>(source.method_10541()))
         if(!NON_VISUAL_NBT.contains(field))
            key.append('|').append(field).append('=').append(source.method_10580(field));
      return key.toString();
   }

   private static void miniature(class_2487 data,boolean chocolate,class_4587 m,
      class_4597 c,int light,boolean gui)
   {
      class_310 mc=class_310.method_1551();if(mc.field_1687==null)return;
      if(previewWorld!=mc.field_1687){clearPreviews();previewWorld=mc.field_1687;}
      // For chocolate, layers whose vertex format equals class_290.field_1580 are swapped for the
      // chocolate layer of the same texture; others pass through.
      class_4597 provider=chocolate&&ArcaneChocolateMaterial.shader!=null?
         layer->c.getBuffer(layer.method_23031()==class_290.field_1580?
         ArcaneChocolateMaterial.layer(layer.method_23033()):layer):c;
      m.method_22903();
      try
      {
         // Chocolate players are full player entities cached under visualKey(); other players draw
         // only a skull under a "head:" prefix, so the two keys never collide.
         if(data.method_10558("Kind").equals("player"))
         {
            GameProfile profile=class_2512.method_10683(data.method_10562("SkullOwner"));
            if(chocolate)
            {
               String key=visualKey(data);
               Preview preview=PREVIEWS.get(key);
               if(preview==null){class_745 player=new class_745(mc.field_1687,profile);
                  prepareEntity(player);preview=new Preview(player,measure(player));PREVIEWS.put(key,preview);renderedPreviews++;}
               fit(preview.bounds,true,m);m.method_22907(class_7833.field_40716.rotationDegrees(180F));
               renderEntity(preview.entity,m,provider);if(!gui)previewDraws++;return;
            }
            if(skullModels==null)skullModels=class_836.method_32160(mc.method_31974());
            class_1921 layer=class_836.method_3578(class_2484.class_2486.field_11510,profile);
            String key="head:"+visualKey(data);
            Preview preview=PREVIEWS.get(key);
            if(preview==null){Bounds bounds=new Bounds();
               // The skull is rendered once into the bounds sink at the same 180-degree angle used
               // for drawing, and the entity slot stays null.
               class_836.method_32161(null,180F,0F,new class_4587(),c1->bounds,15728880,
                  skullModels.get(class_2484.class_2486.field_11510),layer);
               bounds.finish();preview=new Preview(null,bounds);PREVIEWS.put(key,preview);renderedPreviews++;}
            fit(preview.bounds,false,m);
            class_836.method_32161(null,180F,0F,m,provider,
               15728880,skullModels.get(class_2484.class_2486.field_11510),layer);
            if(!gui)previewDraws++;return;
         }
         class_2960 id=class_2960.method_12829(data.method_10558("EntityType"));
         // An unparseable or unregistered type is counted and skipped without caching, so it is
         // checked again each frame.
         if(id==null||!class_7923.field_41177.method_10250(id))
         {
            previewFailures++;
            BigBangMod.LOGGER.warn("Invalid Arcane preview entity type {}",data.method_10558("EntityType"));
            return;
         }
         class_2487 entityData=data.method_10562("Entity");
         String key=visualKey(data);
         Preview preview=PREVIEWS.get(key);
         if(preview==null)
         {
            class_1297 entity=class_7923.field_41177.method_10223(id).method_5883(mc.field_1687);
            if(entity==null){previewFailures++;BigBangMod.LOGGER.warn("Arcane preview type cannot be created {}",id);return;}
            // Loads from a copy so the stack's own data is untouched; unsupported NBT is counted,
            // but the preview is still built with default state.
            try{entity.method_5651(entityData.method_10553());}
            catch(RuntimeException failure){previewFailures++;
               BigBangMod.LOGGER.warn("Arcane preview NBT unsupported for {}",id);}
            prepareEntity(entity);
            // Keep collectibles held by the captured mob from nesting inside the preview
            if(entity instanceof class_1309 living)for(class_1304 slot:class_1304.values())
            {class_1799 held=living.method_6118(slot);
               if(held.method_31574(ArcaneItems.CAPTURED_MOB)||held.method_31574(ArcaneItems.CHOCOLATE_FIGURE))
                  living.method_5673(slot,class_1799.field_8037);}
            Bounds bounds=measure(entity);
            // Invalid bounds are still cached; finish() has then set radius 0.5, and height()
            // falls back to 1.
            if(!bounds.valid()){previewFailures++;BigBangMod.LOGGER.warn("Arcane preview geometry bounds unavailable for {}",id);}
            preview=new Preview(entity,bounds);PREVIEWS.put(key,preview);renderedPreviews++;
         }
         // The same 180-degree turn as measure(), so the measured centre lines up with the drawn
         // entity.
         fit(preview.bounds,chocolate,m);m.method_22907(class_7833.field_40716.rotationDegrees(180));
         renderEntity(preview.entity,m,provider);if(!gui)previewDraws++;
      }
      catch(RuntimeException failure){
         previewFailures++;
         BigBangMod.LOGGER.warn("Arcane collectible preview unavailable for {}: {}",
            data.method_10558("EntityType"),failure.getMessage());
      }finally{m.method_22909();}
   }

   private static void prepareEntity(class_1297 entity)
   {
      // Position, rotations, previous rotations and age are zeroed so the miniature renders in one
      // fixed pose, matching its measured bounds.
      entity.method_23327(0D,0D,0D);
      entity.method_5665(null);entity.method_5648(false);entity.method_36456(0F);entity.field_5982=0F;
      entity.method_36457(0F);entity.field_6004=0F;entity.field_6012=0;
      if(entity instanceof class_1309 living){living.field_6259=0F;living.field_6241=0F;
         living.field_6220=0F;living.field_6283=0F;}
   }

   private static Bounds measure(class_1297 entity)
   {
      Bounds bounds=new Bounds();class_4587 pose=new class_4587();
      pose.method_22907(class_7833.field_40716.rotationDegrees(180F));
      // Bounds are taken from an actual render at full light, so they reflect the entity's real
      // model rather than its hitbox.
      renderEntity(entity,pose,x->bounds);bounds.finish();measuredPreviews++;
      BigBangMod.LOGGER.info("ARCANE PREVIEW BOUNDS: type={} centerXZ=({}, {}) y=[{}, {}] radius={} jarScale={} chocolateScale={}",
         class_7923.field_41177.method_10221(entity.method_5864()),bounds.centerX(),bounds.centerZ(),
         bounds.minY(),bounds.y1,bounds.radius,bounds.fit(false),bounds.fit(true));
      return bounds;
   }

   private static void fit(Bounds bounds,boolean chocolate,class_4587 m)
   {
      // Uses the tighter of the radius and height limits: radius 0.296 and height 0.5 in the jar
      // give min(0.148/0.296, 0.34/0.5) = 0.5.
      float scale=bounds.fit(chocolate);
      float bottom=chocolate?-.246F:-.223F;
      previewFitChecks++;
      if(!bounds.valid()||bounds.radius*scale>.148001D||bounds.height()*scale>
         (chocolate?.37F:.34F)+1e-5D||Math.abs((bounds.x0+bounds.x1)*.5D-bounds.centerX())*scale>1e-5D||
         Math.abs((bounds.z0+bounds.z1)*.5D-bounds.centerZ())*scale>1e-5D)previewFitViolations++;
      // Moves the scaled centre to x=z=0 and the scaled lowest point to the floor; with minY 0 in
      // the jar the entity sits at y = -0.223.
      m.method_46416(-bounds.centerX()*scale,bottom-bounds.minY()*scale,-bounds.centerZ()*scale);
      m.method_22905(scale,scale,scale);
   }

   private static void renderEntity(class_1297 e,class_4587 m,class_4597 c)
   {
      // Renders at yaw 0, tick delta 0 and full light.
      class_897 renderer=class_310.method_1551().method_1561().method_3953(e);
      renderer.method_3936(e,0F,0F,m,c,15728880);
   }
   /** Vertex sink that only records the bounds and horizontal radius of submitted positions. */
   private static final class Bounds implements class_4588
   {
      /**
       * The box starts inverted (min at +∞, max at -∞) so the first finite vertex sets both ends;
       * radius stays 0 until finish().
       */
      double x0=Double.POSITIVE_INFINITY,y0=Double.POSITIVE_INFINITY,z0=Double.POSITIVE_INFINITY,
         x1=Double.NEGATIVE_INFINITY,y1=Double.NEGATIVE_INFINITY,z1=Double.NEGATIVE_INFINITY,radius;
      private final List<double[]> points=new ArrayList<>();
      /**
       * Non-finite positions are ignored; each kept position saves its x and z for the radius pass
       * in finish().
       */
      @Override public class_4588 method_22912(double x,double y,double z){if(Double.isFinite(x)&&Double.isFinite(y)&&Double.isFinite(z)){x0=Math.min(x0,x);x1=Math.max(x1,x);y0=Math.min(y0,y);y1=Math.max(y1,y);z0=Math.min(z0,z);z1=Math.max(z1,z);points.add(new double[]{x,z});}return this;}
      @Override public class_4588 method_1336(int r,int g,int b,int a){return this;}
      @Override public class_4588 method_22913(float u,float v){return this;}
      @Override public class_4588 method_22917(int u,int v){return this;}
      @Override public class_4588 method_22921(int u,int v){return this;}
      @Override public class_4588 method_22914(float x,float y,float z){return this;}
      @Override public void method_1344(){}
      @Override public void method_22901(int r,int g,int b,int a){}
      @Override public void method_35666(){}
      /**
       * Merges only the box; points and radius are not carried over.
       */
      void include(Bounds other){x0=Math.min(x0,other.x0);x1=Math.max(x1,other.x1);y0=Math.min(y0,other.y0);y1=Math.max(y1,other.y1);z0=Math.min(z0,other.z0);z1=Math.max(z1,other.z1);}
      /**
       * Radius is the largest horizontal distance from the box centre; empty or flat bounds fall
       * back to 0.5. The points are cleared afterwards, so finish() runs once per Bounds.
       */
      void finish(){if(valid())for(double[]p:points)radius=Math.max(radius,Math.hypot(p[0]-centerX(),p[1]-centerZ()));else radius=.5D;points.clear();}
      float fit(boolean chocolate){return(float)Math.min(.148D/Math.max(.01D,radius),(chocolate?.37D:.34D)/Math.max(.01D,height()));}
      /**
       * Needs positive x and y extent; zero depth is allowed, so flat geometry still counts as
       * valid.
       */
      boolean valid(){return Double.isFinite(x0)&&x1>x0&&y1>y0;}
      float height(){return valid()?(float)(y1-y0):1F;}
      float centerX(){return valid()?(float)((x0+x1)*.5D):0F;}
      float centerZ(){return valid()?(float)((z0+z1)*.5D):0F;}
      float minY(){return valid()?(float)y0:0F;}
   }

   private static void glass(class_4587 m, class_4597 c)
   {
      class_4588 v = c.getBuffer(GLASS);
      Matrix4f matrix = m.method_23760().method_23761();
      // 24 wall panels form a cylinder of radius 0.164 from y -0.230 to 0.128.
      int n=24;
      for(int j=0;j<n;j++)
      {
         double a=j*Math.PI*2D/n,b=(j+1)*Math.PI*2D/n;
         float x=(float)Math.cos(a)*.164F,z=(float)Math.sin(a)*.164F;
         float x2=(float)Math.cos(b)*.164F,z2=(float)Math.sin(b)*.164F;
         // Panels 1, 2, 9, 10, 17 and 18 use 0.105 alpha; the rest use 0.035, giving three
         // brighter streaks.
         float alpha=j%8==1||j%8==2?.105F:.035F;
         for(float[] p:new float[][]{{x,-.230F,z},{x2,-.230F,z2},{x2,.128F,z2},{x,.128F,z}})
            v.method_22918(matrix,p[0],p[1],p[2]).method_22915(.58F,.96F,.82F,alpha).method_1344();
      }
   }

   /**
    * Restores default cull, depth, blend and shader state after each draw; callers run it from
    * finally blocks.
    */
   private static void reset()
   {
      RESET.method_1244();RenderSystem.enableCull();RenderSystem.depthMask(true);
      RenderSystem.defaultBlendFunc();RenderSystem.disableBlend();
      RenderSystem.setShader(class_757::method_34541);
   }
}
