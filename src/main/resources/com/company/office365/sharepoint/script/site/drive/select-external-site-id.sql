-- The site drive rows of the drive DriveId among the points PointIds, the newest point first.
SELECT *
FROM "SharePointSiteDrives"
WHERE "DriveId" = :DriveId AND "PointId" IN (:PointIds)
ORDER BY "PointId" DESC;
