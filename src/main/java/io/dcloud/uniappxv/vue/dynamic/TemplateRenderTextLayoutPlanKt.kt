/*
 * Compiles text-layout entries into plans and indexes them by fid and eid.
 * createTemplateRenderTextLayoutPlan compiles every op of one entry and picks a fixed-arity plan
 * class for zero to three ops or an array plan above that. If any op fails to compile, it uses a
 * generic plan over the raw entry. createTemplateRenderTextLayoutPlanLookup builds one plan per
 * valid entry and stores them either in a dense per-fid array table or in a map keyed by
 * templateRenderTextLayoutEntryKey.
 */
@file:JvmName("TemplateRenderTextLayoutPlanKt")

package io.dcloud.uniappxv.vue.dynamic

import java.util.Collections

internal fun createTemplateRenderTextLayoutPlan(entry:TemplateRenderTextLayoutEntry):TemplateRenderTextLayoutPlan {
   val entryOps=entry.ops
   val count=entryOps.size
   val compiledOps=arrayOfNulls<TemplateRenderTextLayoutCompiledOp>(count)
   for(idx in entryOps.indices){
      // One op that compiles to null discards all ops compiled so far, and GenericTextLayoutPlan
      // is built from the whole entry instead.
      val compiledOp=createTemplateRenderTextLayoutCompiledOp(entryOps[idx])?:return GenericTextLayoutPlan(entry)
      compiledOps[idx]=compiledOp
   }
   // Every slot is filled by this point, because a null would have returned above, so the !! and
   // requireNoNulls calls hold.
   when(count){
      0->return EmptyCompiledTextLayoutPlan()
      1->return SingleCompiledTextLayoutPlan(compiledOps[0]!!)
      2->return DoubleCompiledTextLayoutPlan(compiledOps[0]!!,compiledOps[1]!!)
      3->return TripleCompiledTextLayoutPlan(compiledOps[0]!!,compiledOps[1]!!,compiledOps[2]!!)
      else->return ArrayCompiledTextLayoutPlan(compiledOps.requireNoNulls())
   }
}
/**
 * Returns null for a null or empty list, or when no entry has both fid and eid non-negative.
 */
internal fun createTemplateRenderTextLayoutPlanLookup(entries:List<TemplateRenderTextLayoutEntry>?):TemplateRenderTextLayoutPlanLookup? {
   if(entries==null || entries.isEmpty()){
      return null
   }
   var validCount=0
   var maxFid=-1
   var maxEid=-1
   for(idx in entries.indices){
      val entry=entries[idx]
      // Entries with a negative fid or eid are skipped in every pass, so they never get a plan.
      if(entry.fid<0 || entry.eid<0){
         continue
      }
      validCount+=1
      if(entry.fid>maxFid){
         maxFid=entry.fid
      }
      if(entry.eid>maxEid){
         maxEid=entry.eid
      }
   }
   if(validCount==0){
      return null
   }
   if(validCount>0 && maxFid>=0 && maxEid>=0){
      val denseSize=(maxFid.toLong()+1L)*(maxEid.toLong()+1L)
      // The dense table is chosen only when the full grid has at most 65536 cells and at most four
      // cells per valid entry. For example, maxFid 1 and maxEid 3 give 2*4=8 cells, so at least
      // two valid entries are needed. Long math keeps the product from overflowing.
      if(denseSize<=65536L && denseSize<=validCount.toLong()*4L){
         val denseFormClassCount=maxFid+1
         // Holds the highest eid seen for each fid, or -1 when that fid has no entry; each row is
         // later sized to that eid plus one.
         val denseEntryCountByFid=IntArray(denseFormClassCount){-1}
         for(idx in entries.indices){
            val entry=entries[idx]
            if(entry.fid<0 || entry.fid>maxFid || entry.eid<0){
               continue
            }
            if(entry.eid>denseEntryCountByFid[entry.fid]){
               denseEntryCountByFid[entry.fid]=entry.eid
            }
         }
         val denseFormClassPlans=arrayOfNulls<Array<TemplateRenderTextLayoutPlan?>>(denseFormClassCount)
         for(fid in 0 until denseFormClassCount){
            val maxEntryId=denseEntryCountByFid[fid]
            // A fid with no entries keeps a null row.
            if(maxEntryId>=0){
               denseFormClassPlans[fid]=arrayOfNulls<TemplateRenderTextLayoutPlan>(maxEntryId+1)
            }
         }
         for(idx in entries.indices){
            val entry=entries[idx]
            if(entry.fid<0 || entry.fid>=denseFormClassCount || entry.eid<0){
               continue
            }
            val plansForFid=denseFormClassPlans[entry.fid] ?:continue
            // If two entries share a fid and eid, the later entry's plan overwrites the earlier
            // one; the sparse map below behaves the same way.
            plansForFid[entry.eid]=createTemplateRenderTextLayoutPlan(entry)
         }
         return DenseTemplateRenderTextLayoutPlanLookup(denseFormClassPlans)
      }
   }
   val sparsePlans=LinkedHashMap<Long,TemplateRenderTextLayoutPlan>(validCount)
   for(idx in entries.indices){
      val entry=entries[idx]
      if(entry.fid<0 || entry.eid<0){
         continue
      }
      sparsePlans[templateRenderTextLayoutEntryKey(entry.fid,entry.eid)]=createTemplateRenderTextLayoutPlan(entry)
   }
   return SparseTemplateRenderTextLayoutPlanLookup(Collections.unmodifiableMap(sparsePlans))
}
internal fun templateRenderTextLayoutEntryKey(fid:Int,eid:Int):Long{
   // Packs fid into the high 32 bits and eid into the low 32 bits, masking eid so its sign bit
   // does not spread. For example, fid 1 and eid 2 give 0x100000002.
   return (fid.toLong() shl 32) xor(eid.toLong() and 0xFFFFFFFFL)
}
