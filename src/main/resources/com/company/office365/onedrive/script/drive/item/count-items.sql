-- How many folders (Container TRUE, drive roots not counted) or files (Container FALSE) of all
-- drives the point sees: the newest row of each item among the points PointIds, unless it marks
-- the item deleted.
SELECT COUNT(*)
FROM "DriveItems"
WHERE "DriveItemId" IN (
        SELECT MAX("DriveItemId")
        FROM "DriveItems"
        WHERE "PointId" IN (:PointIds)
        GROUP BY "ExternalDriveId", "ExternalDriveItemId")
    AND "Status" <> :DeletedStatus
    AND "Container" = :Container
    AND "Root" = FALSE;
