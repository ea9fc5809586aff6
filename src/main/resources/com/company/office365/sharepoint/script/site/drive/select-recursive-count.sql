-- The number of document library drives of the site ExternalSiteId in the point PointId (every
-- point saves the drives of its sites).
SELECT COUNT(*)
FROM "SharePointSiteDrives"
WHERE "PointId" = :PointId AND "ExternalSiteId" = :ExternalSiteId;
